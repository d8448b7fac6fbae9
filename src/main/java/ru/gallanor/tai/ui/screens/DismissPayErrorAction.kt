/*
 * Wraps SubscriptionsViewModel.dismissPayError in a () -> Unit object, usable wherever a plain
 * callback is expected.
 */
package ru.gallanor.tai.ui.screens

import ru.gallanor.tai.ui.viewmodels.SubscriptionsViewModel

internal class DismissPayErrorAction(private val viewModel: SubscriptionsViewModel) :
    () -> Unit {
    override fun invoke() = viewModel.dismissPayError()
}
