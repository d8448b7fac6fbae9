/*
 * Function object that forwards each NavKey it receives to the navigator's navigate.
 */
package ru.gallanor.tai.ui.navigation

import androidx.navigation3.runtime.NavKey

internal class NavigateAction(
	private val navigator: TaiNavigator,
) : (NavKey) -> Unit {
	override fun invoke(key: NavKey): Unit = navigator.navigate(key)
}
