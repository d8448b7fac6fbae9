@file:JvmName("AppSettingsKt")

package ru.gallanor.tai

// Turning the side drawer off is only allowed while bottom navigation stays on.
fun canToggleSideDrawer(
    bottomNavigationEnabled: Boolean,
    sideDrawerEnabled: Boolean,
): Boolean = !sideDrawerEnabled || bottomNavigationEnabled

// Turning bottom navigation off is only allowed while the side drawer stays on.
fun canToggleBottomNavigation(
    bottomNavigationEnabled: Boolean,
    sideDrawerEnabled: Boolean,
): Boolean = !bottomNavigationEnabled || sideDrawerEnabled

/**
 * True only with bottom navigation on and interfaceStyle exactly "fresh"; "classic" or any other
 * string returns false.
 */
fun canChooseBottomNavigationStyle(
    bottomNavigationEnabled: Boolean,
    interfaceStyle: String,
): Boolean = bottomNavigationEnabled && interfaceStyle == "fresh"
