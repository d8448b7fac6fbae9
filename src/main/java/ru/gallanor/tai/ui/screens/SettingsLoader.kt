/*
 * Wraps a SettingsViewModel as a no-argument function whose call triggers loadSettings.
 */
package ru.gallanor.tai.ui.screens

import ru.gallanor.tai.ui.viewmodels.SettingsViewModel

private class SettingsLoader(
    private val viewModel: SettingsViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.loadSettings()
    }
}
