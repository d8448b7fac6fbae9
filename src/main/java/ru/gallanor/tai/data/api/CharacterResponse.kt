/*
 * Wraps a status and a character list, plus paging and other optional fields that all default to
 * null when not given.
 */
package ru.gallanor.tai.data.api

data class CharacterResponse(
    val status: String,
    val characters: List<CharacterDto>,
    val page: Int? = null,
    val limit: Int? = null,
    val total: Int? = null,
    val has_more: Boolean? = null,
    val period: String? = null,
    val hide_familiar_characters: Boolean? = null,
    val familiar_message_threshold: Int? = null,
)
