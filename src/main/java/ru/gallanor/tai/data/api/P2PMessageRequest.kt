/*
 * Request carrying the text of one P2P message.
 */
package ru.gallanor.tai.data.api

/**
 * Unless set, surface is "android".
 */
data class P2PMessageRequest(
    val content: String,
    val surface: String = "android",
)
