/*
 * Tells DrawerViewModel first, then suspends until DrawerState.open finishes its animation, so it
 * must run in a coroutine.
 */
package ru.gallanor.tai.ui.navigation

import androidx.compose.material3.DrawerState
import ru.gallanor.tai.ui.viewmodels.DrawerViewModel

internal suspend inline fun openDrawer(
    drawerViewModel: DrawerViewModel,
    drawerState: DrawerState,
) {
    drawerViewModel.onDrawerOpened()
    drawerState.open()
}
