/*
 * A serializable Navigation 3 key that names a settings detail screen by its category string.
 */
package ru.gallanor.tai.ui.navigation

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

@Serializable
data class SettingsDetailRoute(val category: String) : NavKey
