/*
 * Result of approving a device link: a success flag and a client string.
 */
package ru.gallanor.tai.data.api

data class DeviceLinkApproveResponse(
    val success: Boolean,
    val client: String
)
