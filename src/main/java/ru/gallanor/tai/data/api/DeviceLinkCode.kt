/*
 * Holds a device link code, claim token, expiry and retry_after (default 60).
 */
package ru.gallanor.tai.data.api

data class DeviceLinkCode(
    val code: String,
    val claim_token: String,
    val expires_in: Int,
    val retry_after: Int = 60
)
