/*
 * Argument-free serializable navigation key; its single object instance identifies this
 * destination.
 */
package ru.gallanor.tai.ui.navigation

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

@Serializable
data object AccessGateRoute : NavKey
