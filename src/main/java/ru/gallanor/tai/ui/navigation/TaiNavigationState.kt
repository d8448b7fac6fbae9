/*
 * Holds one back stack per top-level key plus the selected top-level key, and turns them into the
 * entry list to display. The selected key picks the stack that currentRoute reads. An app route
 * other than MainRoute is shown over MainRoute's entries, while auth routes stand alone.
 * toDecoratedEntries decorates every stack but returns only those in use.
 */
package ru.gallanor.tai.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewmodel.navigation3.rememberViewModelStoreNavEntryDecorator
import androidx.navigation3.runtime.NavBackStack
import androidx.navigation3.runtime.NavEntry
import androidx.navigation3.runtime.NavKey
import androidx.navigation3.runtime.rememberDecoratedNavEntries
import androidx.navigation3.runtime.rememberSaveableStateHolderNavEntryDecorator

class TaiNavigationState(
    private val topLevelRouteState: MutableState<NavKey>,
    val backStacks: Map<NavKey, NavBackStack<NavKey>>,
) {
    var topLevelRoute: NavKey by topLevelRouteState

    /**
     * Top of the selected stack; getValue throws if the selected key has no stack, and last()
     * throws if that stack is empty.
     */
    val currentRoute: NavKey
        get() = backStacks.getValue(topLevelRoute).last()

    /**
     * Stacks to render, bottom first. For example, with SettingsRoute selected this gives
     * [MainRoute, SettingsRoute].
     */
    private val topLevelRoutesInUse: List<NavKey>
        get() = when (topLevelRoute) {
            in authTopLevelRoutes -> listOf(topLevelRoute)
            // Checked before the app set, which also contains MainRoute, so that MainRoute is not
            // listed twice.
            MainRoute -> listOf(MainRoute)
            in appTopLevelRoutes -> listOf(MainRoute, topLevelRoute)
            else -> error("Unknown top-level route: $topLevelRoute")
        }

    @Composable
    fun toDecoratedEntries(entryProvider: (NavKey) -> NavEntry<NavKey>): List<NavEntry<NavKey>> {
        // Decorates every stack, not only those in use, so the remember-based calls run in the
        // same number and order on each composition whichever stacks are shown.
        val decoratedEntries = backStacks.mapValues { (_, stack) ->
            val decorators = listOf(
                rememberSaveableStateHolderNavEntryDecorator<NavKey>(),
                rememberViewModelStoreNavEntryDecorator<NavKey>(),
            )
            rememberDecoratedNavEntries(
                backStack = stack,
                entryDecorators = decorators,
                entryProvider = entryProvider,
            )
        }
        // Concatenates the in-use stacks in order; getValue throws if a key in use has no stack.
        return topLevelRoutesInUse.flatMap { decoratedEntries.getValue(it) }
    }
}
