package ru.gallanor.tai.ui.viewmodels

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Deferred
import ru.gallanor.tai.data.api.ChatSendResponse

/**
 * Дожидается готовой озвучки и заменяет приветствие сообщением сервера.
 */
private suspend fun ChatViewModel.saveGeneratedVoice(pending: Deferred<ChatSendResponse>) {
    try {
        val response = pending.await()
        val modelMessage = response.model_message
        if (response.status == "ok" && modelMessage != null) {
            hasLocalGreeting = false
            // Drops the placeholder greeting by its marker timestamp and appends the server
            // message instead.
            _messages.value = _messages.value
                .filter { it.timestamp != "__local_greeting__" } +
                modelMessage
            refreshQuota()
        } else {
            emitError("Не удалось сохранить озвучку")
        }
    } catch (e: CancellationException) {
        // Rethrown so cancellation is not shown as a voice error.
        throw e
    } catch (e: Exception) {
        handleSendError(e, "Ошибка генерации озвучки")
    } finally {
        _isVoiceGenerating.value = false
    }
}
