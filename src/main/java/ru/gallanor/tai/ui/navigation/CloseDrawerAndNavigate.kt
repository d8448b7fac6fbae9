/*
 * Waits until the drawer has closed, then navigates to the key mapped from the route string; a
 * route with no mapping only closes the drawer.
 */
package ru.gallanor.tai.ui.navigation

import androidx.compose.material3.DrawerState

internal suspend fun closeDrawerAndNavigate(drawerState: DrawerState, route: String, navigator: TaiNavigator) {
	drawerState.close()
	drawerRouteToNavKey(route)?.let { navigator.navigate(it) }
}
