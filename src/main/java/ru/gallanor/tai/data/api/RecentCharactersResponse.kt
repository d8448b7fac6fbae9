/*
 * Pairs a status string with a non-null list of RecentCharacterDto entries.
 */
package ru.gallanor.tai.data.api

data class RecentCharactersResponse(
    val status: String,
    val characters: List<RecentCharacterDto>,
)
