/*
 * Wraps revokePro as a function object that takes the user id.
 */
package ru.gallanor.tai.ui.screens

import ru.gallanor.tai.ui.viewmodels.AdminViewModel

internal class RevokeProFunction(
    private val viewModel: AdminViewModel,
) : (kotlin.Long) -> kotlin.Unit {
    override fun invoke(userId: Long) = viewModel.revokePro(userId)
}
