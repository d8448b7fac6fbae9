package ru.gallanor.tai.ui.viewmodels

import kotlinx.coroutines.flow.update
import ru.gallanor.tai.data.api.ChatMessageDto
import ru.gallanor.tai.data.remote.ChatSendCoordinator

/**
 * Both paths insert at previousMessageIndex, so the old message must already be out of the list.
 */
internal suspend fun ChatViewModel.repeatLastReplyJob(charId: String, previousMessageIndex: Int, previousMessage: ChatMessageDto) {
    try {
        val response = ChatSendCoordinator.send(charId, null, draftOwner) { token ->
            api.repeatReply(charId, "Bearer $token")
        }.await()
        // A blank reply counts as failure, like a non-ok status.
        if (response.status == "ok" && !response.reply.isNullOrBlank()) {
            // The new reply keeps the old message_id; without reply_variant_index it points at the
            // last variant, or 0.
            _messages.update { messages ->
                val updated = messages.toMutableList()
                // Clamped because the list may have shrunk: index 5 on a 3-item list appends at 3.
                updated.add(
                    previousMessageIndex.coerceAtMost(updated.size),
                    ChatMessageDto(
                        role = "model",
                        content = response.reply ?: "",
                        timestamp = ChatViewModel.nowTimestamp(),
                        contentType = "text",
                        variants = response.reply_variants.orEmpty().ifEmpty { listOf(response.reply ?: "") },
                        variant_index = response.reply_variant_index
                            ?: response.reply_variants?.lastIndex?.coerceAtLeast(0) ?: 0,
                        debug_metadata = response.debug_metadata,
                        message_id = previousMessage.message_id
                    )
                )
                updated
            }
            refreshQuota()
        } else {
            restorePreviousMessage(previousMessageIndex, previousMessage)
            emitError(response.reply?.takeIf { it.isNotBlank() } ?: "Не удалось повторить ответ")
        }
    } catch (e: Exception) {
        restorePreviousMessage(previousMessageIndex, previousMessage)
        handleSendError(e, "Ошибка повторной генерации")
    } finally {
        // Clears the flag on success, failure and cancellation.
        _isSending.value = false
    }
}

private fun ChatViewModel.restorePreviousMessage(index: Int, dto: ChatMessageDto) {
    _messages.update { messages ->
        val updated = messages.toMutableList()
        updated.add(index.coerceAtMost(updated.size), dto)
        updated
    }
}
