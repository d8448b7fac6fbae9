/*
 * Navigation key holding a character id, so each id yields a distinct serializable destination.
 */
package ru.gallanor.tai.ui.navigation

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

@Serializable
internal data class ChatRoute(
    val characterId: String,
) : NavKey
