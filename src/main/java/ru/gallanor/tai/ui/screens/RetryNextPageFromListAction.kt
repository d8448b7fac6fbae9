package ru.gallanor.tai.ui.screens

import ru.gallanor.tai.ui.viewmodels.CharactersViewModel

/**
 * Behaves the same as RetryNextPageAction, with each call invoking retryNextPage.
 */
private class RetryNextPageFromListAction(
    private val viewModel: CharactersViewModel
) : () -> Unit {
    override fun invoke() = viewModel.retryNextPage()
}
