/*
 * Carries a single required status string describing a safety decision.
 */
package ru.gallanor.tai.data.api

data class LabSafetyDecision(
    val status: String
)
