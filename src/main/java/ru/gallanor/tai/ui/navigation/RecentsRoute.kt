/*
 * Serializable data object NavKey, storable in saved navigation back stacks.
 */
package ru.gallanor.tai.ui.navigation

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

@Serializable
data object RecentsRoute : NavKey
