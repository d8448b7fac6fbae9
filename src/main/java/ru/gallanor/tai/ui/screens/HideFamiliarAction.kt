/*
 * Forwards a Boolean switch value to the view model's hide-familiar setting.
 */
package ru.gallanor.tai.ui.screens

import ru.gallanor.tai.ui.viewmodels.CharactersViewModel

internal class HideFamiliarAction(
    private val viewModel: CharactersViewModel
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) = viewModel.setHideFamiliar(value)
}
