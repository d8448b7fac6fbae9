package ru.gallanor.tai.ui.viewmodels

import ru.gallanor.tai.data.api.ChatSendRequest
import ru.gallanor.tai.data.api.ChatSendResponse
import ru.gallanor.tai.data.local.ChatDraftStore
import ru.gallanor.tai.data.remote.ChatStreamClient

internal class SendMessagePendingLambda(
    private val charId: String,
    private val msg: String,
    private val modelPreference: String,
    private val viewModel: ChatViewModel,
) {
    /**
     * The response returned by the stream client is the result of this call.
     */
    suspend operator fun invoke(
        startedAtUtc: String,
        onEvent: suspend (ru.gallanor.tai.data.remote.ChatStreamEvent) -> Unit,
    ): ChatSendResponse {
        // The id comes from the character, the exact message text and draftOwner, and travels as
        // clientRequestId.
        val clientRequestId = ChatDraftStore.requestId(charId, msg, viewModel.draftOwner)
        return ChatStreamClient.send(
            charId,
            ChatSendRequest(
                message = msg,
                modelPreference = modelPreference,
                clientRequestId = clientRequestId,
            ),
            startedAtUtc,
            onEvent,
        )
    }
}
