/*
 * A function that takes any character and toggles its favorite status in the view model by id.
 */
package ru.gallanor.tai.ui.screens

import ru.gallanor.tai.data.api.CharacterDto
import ru.gallanor.tai.ui.viewmodels.CharactersViewModel

internal class CharacterFavoriteAction(
    private val viewModel: CharactersViewModel
) : (CharacterDto) -> Unit {
    override fun invoke(character: CharacterDto) = viewModel.toggleFavorite(character.id)
}
