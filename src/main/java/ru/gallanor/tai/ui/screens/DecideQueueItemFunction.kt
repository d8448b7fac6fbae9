package ru.gallanor.tai.ui.screens

import ru.gallanor.tai.ui.viewmodels.AdminViewModel

internal class DecideQueueItemFunction(
    private val viewModel: AdminViewModel,
) : (String, Long, String) -> kotlin.Unit {
    /**
     * Passes kind, id and decision on unchanged and in the same order.
     */
    override fun invoke(kind: String, id: Long, decision: String) = viewModel.decideQueueItem(kind, id, decision)
}
