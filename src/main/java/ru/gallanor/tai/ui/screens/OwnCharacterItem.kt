/*
 * Holds a character's text fields, banner id, visibility flag and status, plus a raw key-value
 * map.
 */
package ru.gallanor.tai.ui.screens

internal data class OwnCharacterItem(
    val id: String,
    val name: String,
    val description: String,
    val startMessage: String,
    val prompt: String,
    val bannerId: String?,
    val isPublic: Boolean,
    val status: String,
    val rawMap: Map<String, Any?>
)
