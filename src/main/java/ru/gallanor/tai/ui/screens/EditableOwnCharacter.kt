package ru.gallanor.tai.ui.screens

/**
 * tagIds defaults to empty, so callers without tags may omit it.
 */
data class EditableOwnCharacter(
    val id: String,
    val name: String,
    val prompt: String,
    val startMessage: String,
    val bannerId: String?,
    val isPublic: Boolean,
    val tagIds: List<Int> = emptyList(),
)
