/*
 * Result of claiming a device link; the session token and user fields are nullable.
 */
package ru.gallanor.tai.data.api

data class DeviceLinkClaimResponse(
    val success: Boolean,
    val status: String,
    val session_token: String? = null,
    val user_id: Long? = null,
    val username: String? = null
)
