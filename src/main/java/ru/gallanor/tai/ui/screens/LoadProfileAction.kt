/*
 * Wraps viewModel.loadProfile as a no-argument function object that can be passed wherever a
 * callback is expected.
 */
package ru.gallanor.tai.ui.screens

import ru.gallanor.tai.ui.viewmodels.ProfileViewModel

internal class LoadProfileAction(private val viewModel: ProfileViewModel) : () -> Unit {
    override fun invoke() = viewModel.loadProfile()
}
