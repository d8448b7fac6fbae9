/*
 * Immutable pair of an access state string and the time it was checked.
 */
package ru.gallanor.tai.data.local

data class CachedAccessState(
    val state: String,
    val checkedAtMillis: Long
)
