/*
 * A function that takes a character and forwards only its id to the click callback.
 */
package ru.gallanor.tai.ui.screens

import ru.gallanor.tai.data.api.CharacterDto

internal class CharacterSelectAction(
    private val onCharacterClick: (String) -> Unit
) : (CharacterDto) -> Unit {
    override fun invoke(character: CharacterDto) = onCharacterClick(character.id)
}
