/*
 * A single serializable NavKey object, letting a back stack that holds it be saved and restored.
 */
package ru.gallanor.tai.ui.navigation

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

@Serializable
data object LoginRoute : NavKey
