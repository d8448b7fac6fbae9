/*
 * Wraps a list of tag suggestions, which is empty when none are given.
 */
package ru.gallanor.tai.data.api

data class LabTagSuggestions(
    val items: List<LabTagSuggestion> = emptyList()
)
