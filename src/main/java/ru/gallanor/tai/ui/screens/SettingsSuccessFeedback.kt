/*
 * Shows the localized success message in a snackbar, then clears the view model's success flag
 * once showSnackbar returns after dismissal.
 */
package ru.gallanor.tai.ui.screens

import androidx.compose.material3.SnackbarHostState
import ru.gallanor.tai.ui.localization.tr
import ru.gallanor.tai.ui.viewmodels.SettingsViewModel

internal suspend fun showSettingsSuccessAndClear(
    snackbarHostState: SnackbarHostState,
    message: String,
    viewModel: SettingsViewModel,
) {
    snackbarHostState.showSnackbar(tr(message))
    viewModel.clearSuccess()
}
