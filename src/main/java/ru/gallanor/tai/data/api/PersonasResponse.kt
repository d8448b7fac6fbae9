/*
 * Persona list with count, limit, creation flag and optional active persona.
 */
package ru.gallanor.tai.data.api

data class PersonasResponse(
    val status: String,
    val personas: List<PersonaDto>,
    val count: Int,
    val limit: Int,
    val can_create: Boolean,
    val active_persona_id: Int? = null
)
