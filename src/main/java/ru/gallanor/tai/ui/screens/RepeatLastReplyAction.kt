/*
 * Function0 click handler that clears the shared message selection, then calls
 * viewModel.repeatLastReply(). It holds no message or index of its own.
 */
package ru.gallanor.tai.ui.screens

import ru.gallanor.tai.ui.viewmodels.ChatViewModel

internal class RepeatLastReplyAction(
    private val viewModel: ChatViewModel,
    private val selectedMessageKey: androidx.compose.runtime.MutableState<String?>,
) : Function0<Unit> {
    override fun invoke() {
        selectedMessageKey.value = null
        viewModel.repeatLastReply()
    }
}
