/*
 * Wraps a ChatViewModel as a no-argument callback that loads older chat history.
 */
package ru.gallanor.tai.ui.screens

import ru.gallanor.tai.ui.viewmodels.ChatViewModel

internal class LoadOlderHistoryAction(private val viewModel: ChatViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.loadOlderHistory()
    }
}
