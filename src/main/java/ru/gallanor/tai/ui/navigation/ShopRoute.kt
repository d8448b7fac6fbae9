/*
 * Serializable singleton navigation key; as a data object, every reference compares equal.
 */
package ru.gallanor.tai.ui.navigation

import androidx.navigation3.runtime.NavKey

import kotlinx.serialization.Serializable

@Serializable
data object ShopRoute : NavKey
