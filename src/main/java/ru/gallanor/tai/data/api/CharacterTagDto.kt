/*
 * Describes one tag by integer id, slug and name, with a description that defaults to empty.
 */
package ru.gallanor.tai.data.api

data class CharacterTagDto(
    val id: Int,
    val slug: String,
    val name: String,
    val description: String = "",
)
