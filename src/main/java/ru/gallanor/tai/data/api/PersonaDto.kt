package ru.gallanor.tai.data.api

/**
 * Модель персоны
 */
data class PersonaDto(
    val id: Int,
    val name: String,
    val description: String,
    val age: String? = null,
    val traits: String? = null,
    val preferences: String? = null,
    val avatar_id: String? = null,
    val avatar_thumbnail_url: String? = null,
    val is_active: Boolean = false
)
