/*
 * A no-argument function that retries the view model's next-page load.
 */
package ru.gallanor.tai.ui.screens

import ru.gallanor.tai.ui.viewmodels.CharactersViewModel

internal class RetryNextPageAction(
    private val viewModel: CharactersViewModel
) : () -> Unit {
    override fun invoke() = viewModel.retryNextPage()
}
