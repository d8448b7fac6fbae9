/*
 * Serializable navigation key without arguments; its single object instance marks this
 * destination.
 */
package ru.gallanor.tai.ui.navigation

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

@Serializable
data object CharactersRoute : NavKey
