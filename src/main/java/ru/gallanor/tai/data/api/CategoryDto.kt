/*
 * Immutable record of one category: numeric id, name and description.
 */
package ru.gallanor.tai.data.api

data class CategoryDto(
    val id: Int,
    val name: String,
    val description: String
)
