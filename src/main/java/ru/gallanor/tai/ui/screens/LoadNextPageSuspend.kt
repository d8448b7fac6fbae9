/*
 * Suspends while the view model loads the next page and returns its result.
 */
package ru.gallanor.tai.ui.screens

import ru.gallanor.tai.ui.viewmodels.CharactersViewModel

internal suspend fun loadNextPageSuspend(
    viewModel: CharactersViewModel
) = viewModel.loadNextPage()
