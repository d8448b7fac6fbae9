/*
 * Request body for editing one of the user's own characters: name, prompt texts, age rating and
 * tag ids.
 */
package ru.gallanor.tai.data.api

/**
 * Every field defaults to null, so a caller can set only the fields it changes.
 */
data class OwnCharacterUpdateRequest(
    val name: String? = null,
    val prompt: String? = null,
    val start_message: String? = null,
    val description: String? = null,
    val personality: String? = null,
    val scenario: String? = null,
    val speech_style: String? = null,
    val example_dialogues: String? = null,
    val advanced_instructions: String? = null,
    val age_rating: String? = null,
    val tag_ids: List<Int>? = null,
)
