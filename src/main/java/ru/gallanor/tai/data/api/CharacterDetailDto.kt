/*
 * Immutable record describing one character, identified by a string id.
 */
package ru.gallanor.tai.data.api

/**
 * Message count, categories and both flags default to zero, empty or false.
 */
data class CharacterDetailDto(
    val id: String,
    val name: String,
    val description: String,
    val banner_id: String?,
    val message_count: Int = 0,
    val categories: List<String> = emptyList(),
    val is_favorite: Boolean = false,
    val can_edit: Boolean = false
)
