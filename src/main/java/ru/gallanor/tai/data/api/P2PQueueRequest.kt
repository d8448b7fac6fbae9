/*
 * Request to join the P2P queue, optionally anonymous and with an optional fandom.
 */
package ru.gallanor.tai.data.api

/**
 * Unless set, fandom is null and surface is "android".
 */
data class P2PQueueRequest(
    val anonymous: Boolean = false,
    val fandom: String? = null,
    val surface: String = "android",
)
