/*
 * Serializable navigation key carrying a character id; keys with different ids compare unequal.
 */
package ru.gallanor.tai.ui.navigation

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

@Serializable
internal data class CharacterProfileRoute(
    val characterId: String,
) : NavKey
