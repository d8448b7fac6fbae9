/*
 * Pairs a status string with a list of CategoryDto records.
 */
package ru.gallanor.tai.data.api

data class CategoryResponse(
    val status: String,
    val categories: List<CategoryDto>
)
