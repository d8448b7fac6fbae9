/*
 * Click handler for editing a message. It copies msg.content into pendingInputDraft, clears the
 * shared selection, then calls viewModel.truncateTo with this message's index. The draft is set
 * before the truncation call.
 */
package ru.gallanor.tai.ui.screens

import ru.gallanor.tai.data.api.ChatMessageDto
import ru.gallanor.tai.ui.viewmodels.ChatViewModel

internal class EditMessageAction(
    private val msg: ChatMessageDto,
    private val viewModel: ChatViewModel,
    private val index: Int,
    private val pendingInputDraft: androidx.compose.runtime.MutableState<String?>,
    private val selectedMessageKey: androidx.compose.runtime.MutableState<String?>,
) : Function0<Unit> {
    override fun invoke() {
        pendingInputDraft.value = msg.content
        selectedMessageKey.value = null
        viewModel.truncateTo(index)
    }
}
