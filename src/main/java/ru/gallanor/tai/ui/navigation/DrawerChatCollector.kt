/*
 * For each emitted string, closes the drawer first and only then pushes a ChatRoute built from
 * that string.
 */
package ru.gallanor.tai.ui.navigation

import androidx.compose.material3.DrawerState
import kotlinx.coroutines.flow.FlowCollector

internal class DrawerChatCollector(
	private val drawerState: DrawerState,
	private val navigator: TaiNavigator,
) : FlowCollector<String> {
	override suspend fun emit(value: String) {
		drawerState.close()
		navigator.navigate(ChatRoute(value))
	}
}
