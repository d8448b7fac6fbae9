/*
 * Shows a fixed localized latest-version message in a snackbar, suspending until dismissal.
 */
package ru.gallanor.tai.ui.screens

import androidx.compose.material3.SnackbarHostState
import ru.gallanor.tai.ui.localization.tr

internal suspend fun showLatestVersionMessage(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar(tr("У вас последняя версия"))
}
