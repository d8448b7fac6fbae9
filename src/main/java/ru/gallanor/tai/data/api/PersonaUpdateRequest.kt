/*
 * Persona update payload where each field is optional, defaulting to null.
 */
package ru.gallanor.tai.data.api

data class PersonaUpdateRequest(
    val name: String? = null,
    val description: String? = null,
    val age: String? = null,
    val traits: String? = null,
    val preferences: String? = null
)
