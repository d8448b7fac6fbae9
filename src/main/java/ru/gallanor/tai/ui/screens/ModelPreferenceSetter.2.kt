package ru.gallanor.tai.ui.screens

import ru.gallanor.tai.ui.viewmodels.SettingsViewModel

/**
 * Adapts setModelPreference to a (String) -> Unit callback, forwarding each value unchanged.
 */
private class ModelPreferenceSetter(private val receiver: SettingsViewModel) : ((String) -> Unit) {
    override fun invoke(value: String) {
        return receiver.setModelPreference(value)
    }
}
