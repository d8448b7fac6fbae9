/*
 * Pairs a status string with the chat history as a list of message DTOs.
 */
package ru.gallanor.tai.data.api

data class ChatHistoryResponse(
    val status: String,
    val history: List<ChatMessageDto>,
)
