package ru.gallanor.tai.data.api

/**
 * Модель для создания персоны
 */
data class PersonaCreateRequest(
    val name: String,
    val description: String,
    val age: String? = null,
    val traits: String? = null,
    val preferences: String? = null
)
