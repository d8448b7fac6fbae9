/*
 * Wraps banUser as a function object that takes a user id and returns Unit.
 */
package ru.gallanor.tai.ui.screens

import ru.gallanor.tai.ui.viewmodels.AdminViewModel

internal class BanUserFunction(
    private val viewModel: AdminViewModel,
) : (kotlin.Long) -> kotlin.Unit {
    override fun invoke(userId: Long) = viewModel.banUser(userId)
}
