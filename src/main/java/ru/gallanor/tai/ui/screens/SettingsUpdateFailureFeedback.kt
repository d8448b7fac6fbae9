/*
 * Shows the localized message of a failed update check in a snackbar.
 */
package ru.gallanor.tai.ui.screens

import androidx.compose.material3.SnackbarHostState
import ru.gallanor.tai.ui.localization.tr
import ru.gallanor.tai.ui.viewmodels.UpdateCheckState

internal suspend fun showUpdateFailureMessage(
    snackbarHostState: SnackbarHostState,
    state: UpdateCheckState,
) {
    // Precondition: state must be UpdateCheckState.Failed, or the cast throws ClassCastException.
    snackbarHostState.showSnackbar(tr((state as UpdateCheckState.Failed).message))
}
