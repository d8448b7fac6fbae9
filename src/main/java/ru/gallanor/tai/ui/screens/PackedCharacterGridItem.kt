/*
 * Wraps a character with a key prefixed "character:", so id 5 gives "character:5".
 */
package ru.gallanor.tai.ui.screens

import ru.gallanor.tai.data.api.CharacterDto

data class PackedCharacterGridItem(
    val character: CharacterDto
) {
    val key = "character:${character.id}"
}
