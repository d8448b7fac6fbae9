/*
 * Shows a localized snackbar saying Telegram could not be opened, and suspends until the snackbar
 * is dismissed or acted on.
 */
package ru.gallanor.tai.ui.screens

import androidx.compose.material3.SnackbarHostState
import ru.gallanor.tai.ui.localization.tr

internal class ShowTelegramFailureSnackbar(
    private val snackbarHostState: SnackbarHostState,
) {
    suspend operator fun invoke() {
      snackbarHostState.showSnackbar(tr("Не удалось открыть Telegram"))
    }
}
