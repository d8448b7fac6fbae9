/*
 * Function object that pops the navigator back one step whenever it is called.
 */
package ru.gallanor.tai.ui.navigation

internal class AdminWebGoBackAction(
	private val navigator: TaiNavigator,
) : () -> Unit {
	override fun invoke(): Unit = navigator.goBack()
}
