/*
 * Serializable singleton NavKey, so back stacks holding it can be saved.
 */
package ru.gallanor.tai.ui.navigation

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

@Serializable
data object PersonasRoute : NavKey
