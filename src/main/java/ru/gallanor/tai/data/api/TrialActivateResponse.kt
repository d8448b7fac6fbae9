/*
 * Trial activation result with a status and a nullable expiry string.
 */
package ru.gallanor.tai.data.api

data class TrialActivateResponse(
    val status: String,
    val pro_expires_at: String?
)
