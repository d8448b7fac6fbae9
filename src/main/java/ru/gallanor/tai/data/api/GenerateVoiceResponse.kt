/*
 * Voice generation result with the image response's fields plus remaining_text and rc_spent, which
 * defaults to 0.
 */
package ru.gallanor.tai.data.api

data class GenerateVoiceResponse(
    val status: String,
    val message: ChatMessageDto?,
    val remaining: Double? = null,
    val remaining_text: String? = null,
    val rc_spent: Int = 0,
    val remaining_percent: Double? = null,
    val reset_at: String? = null
)
