/*
 * Function0 handler that asks viewModel to show reply variant currentReplyVariant - 1 at index.
 * For example, a current variant of 3 requests variant 2.
 */
package ru.gallanor.tai.ui.screens

import ru.gallanor.tai.ui.viewmodels.ChatViewModel

internal class SelectPreviousReplyVariant(
    private val viewModel: ChatViewModel,
    private val index: Int,
    private val currentReplyVariant: Int,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.selectReplyVariant(index, currentReplyVariant - 1)
    }
}
