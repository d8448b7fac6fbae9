/*
 * Carries a message to send, with an optional model preference and request id.
 */
package ru.gallanor.tai.data.api

data class ChatSendRequest(
    val message: String,
    val model_preference: String? = null,
    val request_id: String? = null,
)
