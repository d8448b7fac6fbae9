/*
 * Function object that, when invoked, calls the drawer view model's openRandomCharacter.
 */
package ru.gallanor.tai.ui.navigation

import ru.gallanor.tai.ui.viewmodels.DrawerViewModel

internal class OpenRandomCharacter(
	private val viewModel: DrawerViewModel,
) : () -> Unit {
	override fun invoke(): Unit = viewModel.openRandomCharacter()
}
