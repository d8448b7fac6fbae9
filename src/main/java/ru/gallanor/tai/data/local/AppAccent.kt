/*
 * Describes one accent option: a lookup id, a display label and an rgb value.
 */
package ru.gallanor.tai.data.local

data class AppAccent(
    val id: String,
    val label: String,
    val rgb: Long
)
