/*
 * Binds one character to the view model as a no-argument function that toggles that character's
 * favorite status.
 */
package ru.gallanor.tai.ui.screens

import ru.gallanor.tai.data.api.CharacterDto
import ru.gallanor.tai.ui.viewmodels.CharactersViewModel

internal class FavoriteToggleAction(
    private val viewModel: CharactersViewModel,
    private val character: CharacterDto
) : () -> Unit {
    override fun invoke() = viewModel.toggleFavorite(character.id)
}
