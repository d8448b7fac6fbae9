/*
 * Reports a status and integer tag_id, with already_exists defaulting to false and
 * moderation_status to null.
 */
package ru.gallanor.tai.data.api

data class CharacterTagSuggestionResponse(
    val status: String,
    val tag_id: Int,
    val already_exists: Boolean = false,
    val moderation_status: String? = null,
)
