/*
 * Reports the stored hide-familiar flag together with a message-count threshold.
 */
package ru.gallanor.tai.data.api

data class TrendPreferencesResponse(
    val status: String,
    val hide_familiar_characters: Boolean,
    val familiar_message_threshold: Int,
)
