/*
 * Returns favorite characters along with their count and a limit.
 */
package ru.gallanor.tai.data.api

data class FavoritesResponse(
    val status: String,
    val characters: List<CharacterDto>,
    val count: Int,
    val limit: Int
)
