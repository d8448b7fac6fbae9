package ru.gallanor.tai.data.api

/**
 * Gson reads this property from the model_preference key, so keep the name.
 */
data class SettingsUpdateResult(
    val model_preference: String? = null,
)
