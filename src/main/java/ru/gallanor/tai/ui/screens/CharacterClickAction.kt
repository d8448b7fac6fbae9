/*
 * Binds a character to a callback, giving a no-argument function that sends the character's id.
 */
package ru.gallanor.tai.ui.screens

import ru.gallanor.tai.data.api.CharacterDto

private class CharacterClickAction(
    private val onCharacterClick: (String) -> Unit,
    private val character: CharacterDto
) : () -> Unit {
    override fun invoke() = onCharacterClick(character.id)
}
