/*
 * Startup payload holding the status, access state, user, feature flags and terms version;
 * privacy_consent_version defaults to "1.0" and rc_per_request to 5.
 */
package ru.gallanor.tai.data.api

data class BootstrapResponse(
    val status: String,
    val access_state: String,
    val user: BootstrapUserDto,
    val features: Map<String, Boolean>,
    val tos_version: String,
    val privacy_consent_version: String = "1.0",
    val rc_per_request: Int = 5
)
