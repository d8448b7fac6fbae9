/*
 * Image generation result: a status, a nullable message, and optional remaining, remaining_percent
 * and reset_at values.
 */
package ru.gallanor.tai.data.api

data class GenerateImageResponse(
    val status: String,
    val message: ChatMessageDto?,
    val remaining: Double? = null,
    val remaining_percent: Double? = null,
    val reset_at: String? = null
)
