/*
 * Holds a user's settings, plan flags, API keys and credit counts in one immutable value.
 */
package ru.gallanor.tai.data.api

/**
 * Only username and message_count may be null; defaults apply when a constructor call omits that
 * argument.
 */
data class UserSettingsDto(
    val status: String,
    val temperature: Float,
    val top_p: Float,
    val model_preference: String,
    val response_length: String = "standard",
    val language: String = "ru",
    val is_pro: Boolean,
    val is_ultra: Boolean = false,
    val api_keys: ApiKeySettings,
    val username: String?,
    val message_count: Int?,
    val paid_token_credits: Int = 0,
    val rc_per_request: Int = 5
)
