/*
 * A no-argument function that retries the next-page load through the view model.
 */
package ru.gallanor.tai.ui.screens

import ru.gallanor.tai.ui.viewmodels.CharactersViewModel

internal class RetryNextPageFromListAction(
    private val viewModel: CharactersViewModel
) : () -> Unit {
    override fun invoke() = viewModel.retryNextPage()
}
