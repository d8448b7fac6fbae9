/*
 * Pairs a navigation destination key with the vector icon and title displayed for it.
 */
package ru.gallanor.tai.ui.navigation

import androidx.compose.ui.graphics.vector.ImageVector
import androidx.navigation3.runtime.NavKey

internal data class BottomNavItem(
    val route: NavKey,
    val icon: ImageVector,
    val title: String,
)
