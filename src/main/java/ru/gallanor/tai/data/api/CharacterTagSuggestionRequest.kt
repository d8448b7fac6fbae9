/*
 * Pairs a required tag name with a description that defaults to empty.
 */
package ru.gallanor.tai.data.api

data class CharacterTagSuggestionRequest(
    val name: String,
    val description: String = "",
)
