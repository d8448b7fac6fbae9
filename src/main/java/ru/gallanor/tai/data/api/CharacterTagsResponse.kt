/*
 * Pairs a status with a tag list that defaults to empty when not given.
 */
package ru.gallanor.tai.data.api

data class CharacterTagsResponse(
    val status: String,
    val tags: List<CharacterTagDto> = emptyList(),
)
