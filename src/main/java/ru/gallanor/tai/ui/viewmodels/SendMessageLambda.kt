package ru.gallanor.tai.ui.viewmodels

import kotlinx.coroutines.launch

internal class SendMessageLambda(
    private val pending: kotlinx.coroutines.Deferred<ru.gallanor.tai.data.api.ChatSendResponse>,
    private val viewModel: ChatViewModel,
    private val timestamp: String,
    private val msg: String,
    private val charId: String,
    private val userMsg: ru.gallanor.tai.data.api.ChatMessageDto,
) {
    suspend operator fun invoke(scope: kotlinx.coroutines.CoroutineScope) {
        // Runs the reply animation alongside the await; the finally block cancels it whatever the
        // outcome.
        val animationJob = scope.launch { viewModel.streamJob(charId) }
        try {
            val response = pending.await()
            val companionText = response.reply
            // Only an "ok" status with a non-blank reply counts as success; anything else removes
            // the optimistic message.
            if (response.status == "ok" && !companionText.isNullOrBlank()) {
                val modelMsg = ru.gallanor.tai.data.api.ChatMessageDto(
                    role = "model",
                    content = companionText,
                    timestamp = ChatViewModel.nowTimestamp(),
                    inputMode = "text",
                    debugMetadata = response.debug_metadata,
                )
                // Swap the optimistic user message for the server's copy and append the reply.
                viewModel._messages.value = viewModel._messages.value
                    .map { if (it == userMsg) response.user_message ?: it else it }
                    .plus(response.model_message ?: modelMsg)
                viewModel.refreshQuota()
                return
            }
            viewModel.removeOptimisticMessage(timestamp)
            // Either quota status, or the quota code alone, asks for a paid request; any other
            // failure resets the flag to false.
            viewModel._paidRequestRequired.value =
                response.status == "quota_exhausted" ||
                    response.status == "quota_exceeded" ||
                    response.code == "quota_exhausted"
            viewModel.failSend(
                msg,
                companionText?.takeIf { it.isNotBlank() } ?: "Персонаж не ответил. Попробуйте ещё раз.",
            )
        } catch (e: kotlinx.coroutines.CancellationException) {
            // CancellationException is an Exception, so it is rethrown here to keep cancellation
            // from being reported as a send failure.
            throw e
        } catch (e: Exception) {
            viewModel.removeOptimisticMessage(timestamp)
            // The exception path restores the typed text as a draft.
            viewModel.rescueDraft(msg)
            viewModel.handleSendError(e, "Ошибка при отправке")
        } finally {
            // Runs on success, failure and cancellation, so the sending flags never stay set.
            animationJob.cancel()
            viewModel._streamingReply.value = null
            viewModel._isSending.value = false
        }
    }
}
