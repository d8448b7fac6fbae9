/*
 * Request body that carries the claim token used to claim a device link.
 */
package ru.gallanor.tai.data.api

data class DeviceLinkClaimRequest(
    val claim_token: String
)
