/*
 * Private () -> Unit wrapper, visible only in this file, that calls
 * SubscriptionsViewModel.dismissTrialState on each invocation.
 */
package ru.gallanor.tai.ui.screens

import ru.gallanor.tai.ui.viewmodels.SubscriptionsViewModel

private class DismissTrialStateAlt(private val viewModel: SubscriptionsViewModel) :
    () -> Unit {
    override fun invoke() = viewModel.dismissTrialState()
}
