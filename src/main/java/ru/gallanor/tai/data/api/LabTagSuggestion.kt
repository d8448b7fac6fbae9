/*
 * Holds one lab tag suggestion; description defaults to empty and the suggester name to null.
 */
package ru.gallanor.tai.data.api

data class LabTagSuggestion(
    val id: Long,
    val name: String,
    val description: String = "",
    val suggested_by_name: String? = null
)
