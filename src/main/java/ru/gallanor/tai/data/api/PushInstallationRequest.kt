/*
 * Wraps a single installation_id string for a push installation request.
 */
package ru.gallanor.tai.data.api

data class PushInstallationRequest(
    val installation_id: String,
)
