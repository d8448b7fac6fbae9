/*
 * Wraps changeUsersPage as a function object that passes the page number straight through.
 */
package ru.gallanor.tai.ui.screens

import ru.gallanor.tai.ui.viewmodels.AdminViewModel

internal class ChangeUsersPageFunction(
    private val viewModel: AdminViewModel,
) : (kotlin.Int) -> kotlin.Unit {
    override fun invoke(page: Int) = viewModel.changeUsersPage(page)
}
