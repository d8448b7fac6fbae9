/*
 * Shows the localized error in a snackbar, then clears the view model's error; showSnackbar
 * suspends until the snackbar is dismissed, so clearing happens afterwards.
 */
package ru.gallanor.tai.ui.screens

import androidx.compose.material3.SnackbarHostState
import ru.gallanor.tai.ui.localization.tr
import ru.gallanor.tai.ui.viewmodels.SettingsViewModel

internal suspend fun showSettingsErrorAndClear(
    snackbarHostState: SnackbarHostState,
    message: String,
    viewModel: SettingsViewModel,
) {
    snackbarHostState.showSnackbar(tr(message))
    viewModel.clearError()
}
