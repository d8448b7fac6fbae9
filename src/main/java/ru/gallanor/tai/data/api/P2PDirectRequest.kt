/*
 * Request to open a direct P2P chat with one named recipient, optionally anonymous.
 */
package ru.gallanor.tai.data.api

/**
 * Unless set, anonymous is false and surface is "android".
 */
data class P2PDirectRequest(
    val recipient: String,
    val anonymous: Boolean = false,
    val surface: String = "android",
)
