package ru.gallanor.tai.ui.screens

import ru.gallanor.tai.ui.viewmodels.AdminViewModel

internal class DecideQueueItemFunction(
    private val viewModel: AdminViewModel,
) : (String, Long, String) -> kotlin.Unit {
    /**
     * Passes itemId, value and reason on unchanged and in the same order.
     */
    override fun invoke(itemId: String, value: Long, reason: String) = viewModel.decideQueueItem(itemId, value, reason)
}
