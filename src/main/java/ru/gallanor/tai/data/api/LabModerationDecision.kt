/*
 * Pairs a decision string with an optional reason that defaults to null.
 */
package ru.gallanor.tai.data.api

data class LabModerationDecision(val decision: String, val reason: String? = null)
