package ru.gallanor.tai.ui.viewmodels

import kotlinx.coroutines.flow.collectLatest
import ru.gallanor.tai.data.remote.ChatSendCoordinator

internal suspend fun ChatViewModel.collectStreamJob(charId: String) {
    // A null stream collects nothing; only the newest value is written.
    ChatSendCoordinator.stream(charId)?.collectLatest {
        _streamingReply.value = it
    }
}
