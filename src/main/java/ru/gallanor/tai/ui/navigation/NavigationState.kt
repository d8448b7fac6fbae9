/*
 * Builds the navigation state from one saved top-level route plus one back stack per entry of
 * allTopLevelRoutes, and bundles them into a TaiNavigationState.
 */
package ru.gallanor.tai.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSerializable
import androidx.navigation3.runtime.NavKey
import androidx.navigation3.runtime.rememberNavBackStack
import androidx.navigation3.runtime.serialization.NavKeySerializer
import androidx.savedstate.compose.serialization.serializers.MutableStateSerializer

/** Create a navigation state that persists config changes and process death. */
@Composable
fun rememberTaiNavigationState(
    initialRoute: NavKey,
): TaiNavigationState {
    // Keyed on initialRoute and allTopLevelRoutes, so changing either drops the saved selection
    // and restarts from initialRoute.
    val topLevelRoute = rememberSerializable(
        initialRoute, allTopLevelRoutes, serializer = MutableStateSerializer(NavKeySerializer())
    ) {
        mutableStateOf(initialRoute)
    }

    // Each back stack starts with its own top-level route.
    val backStacks = allTopLevelRoutes.associateWith { key -> rememberNavBackStack(key) }

    return remember(initialRoute, backStacks) {
        TaiNavigationState(
            topLevelRoute,
            backStacks
        )
    }
}
