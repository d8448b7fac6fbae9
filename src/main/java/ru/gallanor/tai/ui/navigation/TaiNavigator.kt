/*
 * Applies navigation requests to a TaiNavigationState by switching the selected top-level stack,
 * pushing or popping entries on it, or resetting all stacks. It mutates the state's stacks and
 * selected key in place.
 */
package ru.gallanor.tai.ui.navigation

import androidx.navigation3.runtime.NavKey

class TaiNavigator(
    internal val state: TaiNavigationState,
) {
    /**
     * A key that owns a stack switches to it and keeps that stack's contents; any other key is
     * pushed onto the selected stack.
     */
    fun navigate(route: NavKey) {
        if (route in state.backStacks.keys) {
            state.topLevelRoute = route
        } else {
            state.backStacks.getValue(state.topLevelRoute).add(route)
        }
    }

    /**
     * At a stack's root, an app route other than MainRoute falls back to MainRoute, while
     * MainRoute or an auth root stays put. Otherwise the top entry is popped.
     */
    fun goBack() {
        val currentStack = state.backStacks.getValue(state.topLevelRoute)
        val currentRoute = currentStack.last()

        if (currentRoute == state.topLevelRoute) {
            if (state.topLevelRoute in appTopLevelRoutes && state.topLevelRoute != MainRoute) {
                state.topLevelRoute = MainRoute
            }
        } else {
            currentStack.removeLastOrNull()
        }
    }

    /**
     * Resets every stack to hold only its own key, then selects route; require throws
     * IllegalArgumentException if route owns no stack.
     */
    fun resetTo(route: NavKey) {
        require(route in state.backStacks.keys) {
            "Reset target must be a top-level route: $route"
        }

        state.backStacks.forEach { (key, stack) ->
            stack.clear()
            stack.add(key)
        }
        state.topLevelRoute = route
    }

    companion object {
        /** The navigator of the running TaiNavGraph, for tests that open a route directly. */
        @androidx.annotation.VisibleForTesting
        internal var current: TaiNavigator? = null
    }
}
