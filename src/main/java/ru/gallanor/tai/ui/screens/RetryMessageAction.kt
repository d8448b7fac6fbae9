/*
 * Function0 click handler that clears the shared message selection, then passes this message's
 * index and its text content to viewModel.retryFrom. Both values are fixed when the object is
 * built.
 */
package ru.gallanor.tai.ui.screens

import ru.gallanor.tai.data.api.ChatMessageDto
import ru.gallanor.tai.ui.viewmodels.ChatViewModel

internal class RetryMessageAction(
    private val viewModel: ChatViewModel,
    private val index: Int,
    private val msg: ChatMessageDto,
    private val selectedMessageKey: androidx.compose.runtime.MutableState<String?>,
) : Function0<Unit> {
    override fun invoke() {
        selectedMessageKey.value = null
        viewModel.retryFrom(index, msg.content)
    }
}
