/*
 * Argument-free serializable navigation key; being a data object, all references are equal.
 */
package ru.gallanor.tai.ui.navigation

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

@Serializable
data object AdminRoute : NavKey
