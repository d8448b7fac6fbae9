/*
 * Serializable navigation key without arguments, so one shared instance stands for this
 * destination.
 */
package ru.gallanor.tai.ui.navigation

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

@Serializable
data object AdminWebRoute : NavKey
