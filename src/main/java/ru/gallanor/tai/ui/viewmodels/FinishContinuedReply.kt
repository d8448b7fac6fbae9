package ru.gallanor.tai.ui.viewmodels

import kotlinx.coroutines.Deferred
import ru.gallanor.tai.data.api.ChatMessageDto
import ru.gallanor.tai.data.api.ChatSendResponse

/**
 * Дожидается продолжения обычного ответа и подставляет итоговое сообщение.
 */
private suspend fun ChatViewModel.finishContinuedReply(pending: Deferred<ChatSendResponse>) {
    try {
        val response = pending.await()
        // An ok status with a blank reply is treated as a failure.
        if (response.status == "ok" && !response.reply.isNullOrBlank()) {
            // The server's message is preferred; otherwise one is built from the reply text.
            _messages.value = _messages.value + (response.model_message ?: ChatMessageDto(
                role = "model",
                content = response.reply.orEmpty(),
                timestamp = ChatViewModel.nowTimestamp(),
                "text",
                debug_metadata = response.debug_metadata,
            ))
            refreshQuota()
        } else {
            // Also resets the flag to false for failures not about quota.
            _paidRequestRequired.value = response.status == "quota_exhausted" ||
                response.status == "quota_exceeded" ||
                response.code == "quota_exhausted"
            emitError(response.reply?.takeIf { it.isNotBlank() } ?: "Не удалось продолжить ответ")
        }
    } catch (e: Exception) {
        handleSendError(e, "Ошибка продолжения")
    } finally {
        _isSending.value = false
    }
}
