/*
 * Response with the user's own characters, their slot usage and a daily publish limit.
 */
package ru.gallanor.tai.data.api

/**
 * Constructor defaults are 0 for both slot counts and 2 for daily_publish_limit.
 */
data class OwnCharactersResponse(
    val status: String,
    val characters: List<OwnCharacterDto>,
    val used_slots: Int = 0,
    val max_slots: Int = 0,
    val daily_publish_limit: Int = 2,
)
