/*
 * Names the requesting client for a device link, defaulting to android.
 */
package ru.gallanor.tai.data.api

data class DeviceLinkCreateRequest(
    val client: String = "android"
)
