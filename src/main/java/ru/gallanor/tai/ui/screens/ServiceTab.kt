/*
 * Immutable holder of a tab's id, title and capability string, compared by all three fields.
 */
package ru.gallanor.tai.ui.screens

data class ServiceTab(
    val id: String,
    val title: String,
    val capability: String
)
