/*
 * Wraps one decision string for a tag; unlike most fields here, it has no default.
 */
package ru.gallanor.tai.data.api

data class LabTagDecision(
    val decision: String
)
