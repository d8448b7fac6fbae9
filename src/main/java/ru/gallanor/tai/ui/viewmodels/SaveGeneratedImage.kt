package ru.gallanor.tai.ui.viewmodels

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Deferred
import ru.gallanor.tai.data.api.ChatSendResponse

/**
 * Дожидается готовой картинки и заменяет локальное приветствие сообщением из ответа.
 */
private suspend fun ChatViewModel.saveGeneratedImage(pending: Deferred<ChatSendResponse>) {
    try {
        val response = pending.await()
        val modelMessage = response.model_message
        if (response.status == "ok" && modelMessage != null) {
            hasLocalGreeting = false
            // Drops the placeholder greeting, matched by its marker timestamp, before appending
            // the server message.
            _messages.value = _messages.value
                .filter { it.timestamp != "__local_greeting__" } +
                modelMessage
            loadImageOptions()
            refreshQuota()
        } else {
            emitError("Не удалось сохранить изображение")
        }
    } catch (e: CancellationException) {
        // Rethrown so cancellation is not reported as a generation error.
        throw e
    } catch (e: Exception) {
        handleSendError(e, "Ошибка генерации изображения")
    } finally {
        _isImageGenerating.value = false
    }
}
