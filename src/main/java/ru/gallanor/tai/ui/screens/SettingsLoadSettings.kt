/*
 * Returns a function reference that calls the view model's loadSettings when invoked.
 */
package ru.gallanor.tai.ui.screens

import ru.gallanor.tai.ui.viewmodels.SettingsViewModel

internal fun loadSettingsAction(viewModel: SettingsViewModel): () -> Unit = viewModel::loadSettings
