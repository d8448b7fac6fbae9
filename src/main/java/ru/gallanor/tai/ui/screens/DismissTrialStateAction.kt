/*
 * Wraps SubscriptionsViewModel.dismissTrialState as a () -> Unit, so screens can hand it over as a
 * callback.
 */
package ru.gallanor.tai.ui.screens

import ru.gallanor.tai.ui.viewmodels.SubscriptionsViewModel

internal class DismissTrialStateAction(private val viewModel: SubscriptionsViewModel) :
    () -> Unit {
    override fun invoke() = viewModel.dismissTrialState()
}
