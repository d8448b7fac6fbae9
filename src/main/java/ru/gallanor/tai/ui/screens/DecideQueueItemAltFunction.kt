package ru.gallanor.tai.ui.screens

import ru.gallanor.tai.ui.viewmodels.AdminViewModel

private class DecideQueueItemAltFunction(
    private val viewModel: AdminViewModel,
) : (String, Long, String) -> kotlin.Unit {
    /**
     * Behaves exactly like DecideQueueItemFunction, forwarding the same three arguments to
     * decideQueueItem.
     */
    override fun invoke(itemId: String, value: Long, reason: String) = viewModel.decideQueueItem(itemId, value, reason)
}
