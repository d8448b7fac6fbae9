package ru.gallanor.tai.ui.viewmodels

import kotlinx.coroutines.delay

private class AdminViewModelSearchUsers(
    private val immediate: Boolean,
    private val viewModel: AdminViewModel
) {
    /**
     * If the coroutine is cancelled during the 350 ms wait, loadUsersNow never runs.
     */
    suspend operator fun invoke() {
        // Debounce typed queries unless an immediate search was requested
        if (!immediate) delay(350)
        viewModel.loadUsersNow()
    }
}
