/*
 * Serializable navigation key with no parameters; one object instance represents this destination.
 */
package ru.gallanor.tai.ui.navigation

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

@Serializable
data object ApiKeysRoute : NavKey
