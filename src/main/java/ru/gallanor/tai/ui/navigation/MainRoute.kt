/*
 * A stateless NavKey singleton that is serializable, so every use refers to the same destination
 * key.
 */
package ru.gallanor.tai.ui.navigation

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

@Serializable
data object MainRoute : NavKey
