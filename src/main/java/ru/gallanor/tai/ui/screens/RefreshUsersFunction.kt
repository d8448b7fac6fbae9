/*
 * Wraps refreshUsers as a no-argument function object returning Unit.
 */
package ru.gallanor.tai.ui.screens

import ru.gallanor.tai.ui.viewmodels.AdminViewModel

internal class RefreshUsersFunction(
    private val viewModel: AdminViewModel,
) : () -> kotlin.Unit {
    override fun invoke() = viewModel.refreshUsers()
}
