/*
 * Wraps SubscriptionsViewModel.loadPlans as a () -> Unit callback; each invocation makes one
 * loadPlans call.
 */
package ru.gallanor.tai.ui.screens

import ru.gallanor.tai.ui.viewmodels.SubscriptionsViewModel

internal class LoadPlansAction(private val viewModel: SubscriptionsViewModel) :
    () -> Unit {
    override fun invoke() = viewModel.loadPlans()
}
