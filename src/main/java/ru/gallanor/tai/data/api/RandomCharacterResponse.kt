/*
 * Pairs a status string with a single non-null CharacterDto.
 */
package ru.gallanor.tai.data.api

data class RandomCharacterResponse(
    val status: String,
    val character: CharacterDto,
)
