/*
 * A no-argument function that calls the view model's retry.
 */
package ru.gallanor.tai.ui.screens

import ru.gallanor.tai.ui.viewmodels.CharactersViewModel

internal class RetryAction(
    private val viewModel: CharactersViewModel
) : () -> Unit {
    override fun invoke() = viewModel.retry()
}
