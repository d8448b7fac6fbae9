/*
 * Only the idempotency key, name, prompt and start message lack defaults; the rest default to
 * empty strings, a "general" age rating and no tags.
 */
package ru.gallanor.tai.data.api

data class OwnCharacterCreateRequest(
    val idempotency_key: String,
    val name: String,
    val prompt: String,
    val start_message: String,
    val description: String = "",
    val personality: String = "",
    val scenario: String = "",
    val speech_style: String = "",
    val example_dialogues: String = "",
    val advanced_instructions: String = "",
    val age_rating: String = "general",
    val tag_ids: List<Int> = listOf()
)
