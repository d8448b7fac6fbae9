package ru.gallanor.tai.ui.viewmodels

import kotlinx.coroutines.flow.collectLatest
import ru.gallanor.tai.data.remote.ChatSendCoordinator

/**
 * Перебрасывает stream coordinator в StateFlow текущего экрана.
 */
private suspend fun ChatViewModel.collectStreamingReply(charId: String) {
    // A null stream is skipped; each newer chunk replaces the shown value.
    ChatSendCoordinator.stream(charId)
        ?.collectLatest { _streamingReply.value = it }
}
