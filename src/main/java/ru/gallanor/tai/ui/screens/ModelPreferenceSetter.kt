/*
 * Adapts a model name to SettingsViewModel.setModelPreference, so it can be passed wherever a
 * string callback is expected.
 */
package ru.gallanor.tai.ui.screens

import ru.gallanor.tai.ui.viewmodels.SettingsViewModel

internal class ModelPreferenceSetter(
    private val viewModel: SettingsViewModel,
) : Function1<String, Unit> {
    override operator fun invoke(model: String) {
        viewModel.setModelPreference(model)
    }
}
