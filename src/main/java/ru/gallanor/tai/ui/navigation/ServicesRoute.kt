/*
 * Serializable navigation key whose value names the section to open.
 */
package ru.gallanor.tai.ui.navigation

import androidx.navigation3.runtime.NavKey

import kotlinx.serialization.Serializable

@Serializable
data class ServicesRoute(val initialSection: String = "favorites") : NavKey
