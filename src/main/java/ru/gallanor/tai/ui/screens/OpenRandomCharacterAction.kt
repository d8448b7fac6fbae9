/*
 * A no-argument function that asks the view model to open a random character.
 */
package ru.gallanor.tai.ui.screens

import ru.gallanor.tai.ui.viewmodels.CharactersViewModel

internal class OpenRandomCharacterAction(
    private val viewModel: CharactersViewModel
) : () -> Unit {
    override fun invoke() = viewModel.openRandomCharacter()
}
