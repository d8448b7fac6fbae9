/*
 * Binds one character to a callback, forming a no-argument function that reports that character's
 * id.
 */
package ru.gallanor.tai.ui.screens

import ru.gallanor.tai.data.api.CharacterDto

private class AvatarClickAction(
    private val onAvatarClick: (String) -> Unit,
    private val character: CharacterDto
) : () -> Unit {
    override fun invoke() = onAvatarClick(character.id)
}
