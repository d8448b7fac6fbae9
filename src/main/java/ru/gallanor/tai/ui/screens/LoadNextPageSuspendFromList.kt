/*
 * A suspending wrapper that returns whatever the view model's next-page load returns.
 */
package ru.gallanor.tai.ui.screens

import ru.gallanor.tai.ui.viewmodels.CharactersViewModel

internal suspend fun loadNextPageSuspendFromList(
    viewModel: CharactersViewModel
) = viewModel.loadNextPage()
