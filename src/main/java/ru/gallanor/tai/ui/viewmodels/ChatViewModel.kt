/*
 * Holds the state of one character chat screen and drives the server calls behind it, exposing
 * each piece as a read-only StateFlow backed by a private MutableStateFlow. loadHistory must run
 * first: it sets currentCharacterId, which the other actions need, and it starts paging, the local
 * greeting and tracking of any pending reply. Sends, continuations, repeats and image or voice
 * generations go through ChatSendCoordinator. It returns a Deferred, and a coroutine awaits it
 * before merging the result into _messages. History edits are kept from overlapping by the busy
 * flags read in isChatBusy and set in beginHistoryMutation. Failures are reported through
 * emitError, handleSendError or failSend.
 */
package ru.gallanor.tai.ui.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import retrofit2.HttpException
import ru.gallanor.tai.data.api.CharacterDetailDto
import ru.gallanor.tai.data.api.ChatMessageDto
import ru.gallanor.tai.data.api.ChatSendRequest
import ru.gallanor.tai.data.api.ChatSendResponse
import ru.gallanor.tai.data.api.GenerateImageRequest
import ru.gallanor.tai.data.api.GenerateVoiceRequest
import ru.gallanor.tai.data.api.ImageGenerationOptionsResponse
import ru.gallanor.tai.data.api.NoteRequest
import ru.gallanor.tai.data.api.ProfileQuotaDto
import ru.gallanor.tai.data.api.ReplyVariantSelectRequest
import ru.gallanor.tai.data.api.RetrofitClient
import ru.gallanor.tai.data.api.SnapshotCreateRequest
import ru.gallanor.tai.data.api.SnapshotDto
import ru.gallanor.tai.data.api.TaiApi
import ru.gallanor.tai.data.api.TruncateRequest
import ru.gallanor.tai.data.local.ChatDraftStore
import ru.gallanor.tai.data.remote.AppDataRepository
import ru.gallanor.tai.data.remote.ChatSendCoordinator
import ru.gallanor.tai.data.remote.ChatStreamClient
import ru.gallanor.tai.data.remote.ChatStreamEvent
import ru.gallanor.tai.util.SubscriptionRequiredInfo
import ru.gallanor.tai.util.apiErrorDetailOrNull
import ru.gallanor.tai.util.httpStatusMessage
import ru.gallanor.tai.util.toUserMessage

class ChatViewModel : ViewModel() {
    private val api: TaiApi = RetrofitClient.api
    /**
     * Captured once when the view model is created. loadHistory and loadOlderHistory discard their
     * results when ChatDraftStore.currentOwner() no longer matches it. Every draft save, request
     * id and coordinator call is tagged with this value.
     */
    private val draftOwner = ChatDraftStore.currentOwner()
    /**
     * True only while _messages holds the locally built greeting instead of server history.
     * sendMessage reads it to strip the greeting before adding the user's text. The image, voice,
     * load and clear paths set or reset it whenever they replace the list.
     */
    private var hasLocalGreeting = false

    /**
     * Visible chat, oldest first: loadOlderHistory prepends pages and replies are appended.
     * repeatLastReply, selectReplyVariant, truncateTo and retryFrom address messages by their
     * position in this list.
     */
    private val _messages = MutableStateFlow<List<ChatMessageDto>>(emptyList())
    val messages: StateFlow<List<ChatMessageDto>> = _messages.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading = _isLoading.asStateFlow()

    private val _isSending = MutableStateFlow(false)
    val isSending = _isSending.asStateFlow()

    /**
     * Partial reply text copied from ChatSendCoordinator.stream while a send is awaited. Each
     * awaited send resets it to null when it finishes.
     */
    private val _streamingReply = MutableStateFlow<String?>(null)
    val streamingReply = _streamingReply.asStateFlow()

    private val _imageOptions = MutableStateFlow<ImageGenerationOptionsResponse?>(null)
    val imageOptions = _imageOptions.asStateFlow()

    private val _isImageOptionsLoading = MutableStateFlow(false)
    val isImageOptionsLoading = _isImageOptionsLoading.asStateFlow()

    private val _isImageGenerating = MutableStateFlow(false)
    val isImageGenerating = _isImageGenerating.asStateFlow()

    private val _isVoiceGenerating = MutableStateFlow(false)
    val isVoiceGenerating = _isVoiceGenerating.asStateFlow()

    /**
     * Set by beginHistoryMutation and cleared in the finally block of each history-editing action.
     * It makes isChatBusy reject sends and other edits while one is running.
     */
    private val _isHistoryMutating = MutableStateFlow(false)
    val isHistoryMutating = _isHistoryMutating.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error = _error.asStateFlow()
    /**
     * Incremented by emitError on every error. StateFlow does not re-emit a value equal to the
     * current one, so showing the same error text twice in a row is only visible through this
     * counter.
     */
    private val _errorRevision = MutableStateFlow(0)
    val errorRevision = _errorRevision.asStateFlow()
    /**
     * Text handed back to the input field after a failed or rejected send. The UI clears it with
     * consumeRestoredDraft.
     */
    private val _restoredDraft = MutableStateFlow<String?>(null)
    val restoredDraft = _restoredDraft.asStateFlow()
    /**
     * Raised when a send, a continuation or an HTTP error reports that the quota is exhausted.
     * clearError and each new sendMessage or continueReply reset it.
     */
    private val _paidRequestRequired = MutableStateFlow(false)
    val paidRequestRequired = _paidRequestRequired.asStateFlow()
    private val _subscriptionRequired = MutableStateFlow<SubscriptionRequiredInfo?>(null)
    val subscriptionRequired = _subscriptionRequired.asStateFlow()
    private val _characterDetail = MutableStateFlow<CharacterDetailDto?>(null)
    val characterDetail = _characterDetail.asStateFlow()
    private val _quota = MutableStateFlow<ProfileQuotaDto?>(null)
    val quota = _quota.asStateFlow()
    private val _note = MutableStateFlow("")
    val note = _note.asStateFlow()
    private val _noteLoading = MutableStateFlow(false)
    val noteLoading = _noteLoading.asStateFlow()
    /**
     * Starts at 1024 and is replaced by the server's max_length after loadNote succeeds.
     */
    private val _noteMaxLength = MutableStateFlow(1024)
    val noteMaxLength = _noteMaxLength.asStateFlow()
    /**
     * Incremented after each successful loadNote. The UI can then reload the editor even when the
     * fetched note equals the current text.
     */
    private val _noteLoadRevision = MutableStateFlow(0)
    val noteLoadRevision = _noteLoadRevision.asStateFlow()
    private val _snapshots = MutableStateFlow<List<SnapshotDto>>(emptyList())
    val snapshots = _snapshots.asStateFlow()
    private val _isSnapshotsLoading = MutableStateFlow(false)
    val isSnapshotsLoading = _isSnapshotsLoading.asStateFlow()
    private val _isSnapshotCreating = MutableStateFlow(false)
    val isSnapshotCreating = _isSnapshotCreating.asStateFlow()
    /**
     * The count, limit and create flag keep these initial values until loadSnapshots or
     * createSnapshot copies them from a snapshot list response.
     */
    private val _snapshotCount = MutableStateFlow(0)
    val snapshotCount = _snapshotCount.asStateFlow()
    private val _snapshotLimit = MutableStateFlow(1)
    val snapshotLimit = _snapshotLimit.asStateFlow()
    private val _canCreateSnapshot = MutableStateFlow(true)
    val canCreateSnapshot = _canCreateSnapshot.asStateFlow()
    /**
     * True only when the last page fetched was exactly 200 raw messages with a usable cursor.
     * loadOlderHistory refuses to run while it is false.
     */
    private val _hasOlderHistory = MutableStateFlow(false)
    val hasOlderHistory = _hasOlderHistory.asStateFlow()
    private val _isOlderHistoryLoading = MutableStateFlow(false)
    val isOlderHistoryLoading = _isOlderHistoryLoading.asStateFlow()

    /**
     * Set by loadHistory. While it is null, every action that needs a character returns early, and
     * sends hand the text back through failSend.
     */
    private var currentCharacterId: String? = null
    /**
     * Incremented on each loadHistory call. Coroutines compare their captured copy with it so that
     * a slower, older load cannot overwrite newer state.
     */
    private var historyLoadVersion = 0
    /**
     * message_id of the oldest raw message loaded so far, passed to getChatHistory to fetch the
     * page before it.
     */
    private var olderHistoryCursor: Long? = null

    /**
     * Drops model messages whose type is text, or missing and so treated as text, when their
     * content is blank. Other message types and user messages are kept even when empty.
     */
    private fun withoutEmptyReplies(messages: List<ChatMessageDto>): List<ChatMessageDto> =
        messages.filterNot { it.role == "model" && (it.message_type ?: "text") == "text" && it.content.isBlank() }

    /**
     * Uses the character description, trimmed, as the greeting. A null detail or a blank
     * description yields null, and then no greeting is shown.
     */
    private fun greetingFromDetail(detail: CharacterDetailDto?): String? =
        detail?.description?.trim()?.takeIf { it.isNotEmpty() }

    /**
     * Marked with LOCAL_GREETING_TIMESTAMP so later code can find and remove it without touching
     * server messages.
     */
    private fun localGreetingMessage(text: String) = ChatMessageDto(
        role = "model",
        content = text,
        timestamp = LOCAL_GREETING_TIMESTAMP,
        message_type = "text"
    )

    /**
     * Reloads the first history page and the character detail. It then waits for any reply the
     * coordinator is still producing for this character, and finally refreshes the quota. Each
     * call supersedes earlier ones through historyLoadVersion.
     */
    fun loadHistory(charId: String) {
        historyLoadVersion += 1
        val loadVersion = historyLoadVersion
        currentCharacterId = charId
        _isLoading.value = true
        _error.value = null
        // Read before the coroutine starts so that isSending turns on at once when a reply from an
        // earlier screen is still in flight.
        val pending = ChatSendCoordinator.pending(charId)
        _isSending.value = pending != null
        viewModelScope.launch {
            try {
                // Детали персонажа загружаются параллельно; их сбой не должен
                // блокировать уже полученную историю переписки.
                val detailDeferred = async { loadHistoryDetail(charId) }
                // Fetched while detailDeferred runs. loadHistoryDetail turns a failed detail
                // request into null, so only a failed history request reaches the catch below.
                val rawHistory = api.getChatHistory(charId).history
                val history = withoutEmptyReplies(rawHistory)
                val detail = detailDeferred.await()
                // A newer loadHistory, or a change of draft owner, makes this result stale. It is
                // then dropped without touching the messages, the cursor or the detail.
                if (loadVersion != historyLoadVersion || draftOwner != ChatDraftStore.currentOwner()) {
                    return@launch
                }
                // Paging uses the raw list before filtering, so removed blank replies do not
                // change the page size or the cursor. For example, 200 raw messages whose first id
                // is 500 give cursor 500 and hasOlderHistory true, while 150 messages give false.
                olderHistoryCursor = rawHistory.firstOrNull()?.message_id
                _hasOlderHistory.value = rawHistory.size == 200 &&
                    olderHistoryCursor != null
                _characterDetail.value = detail
                // Локальное приветствие показывается только для пустой истории. Маркер позволяет
                // убрать его при отправке, не затрагивая сообщения сервера.
                if (history.isNotEmpty()) {
                    hasLocalGreeting = false
                    _messages.value = history
                } else {
                    greetingFromDetail(detail)?.let { greeting ->
                        hasLocalGreeting = true
                        _messages.value = listOf(localGreetingMessage(greeting))
                    } ?: run {
                        hasLocalGreeting = false
                        _messages.value = emptyList()
                    }
                }
            } catch (c: CancellationException) {
                // Cancellation is rethrown so the coroutine can stop.
                // kotlinx.coroutines.CancellationException is an alias of this JVM type, so this
                // catch handles it.
                throw c
            } catch (e: Exception) {
                // A failed load still goes on to the pending-reply wait below. Only the error
                // message is limited to the latest load.
                if (loadVersion == historyLoadVersion) {
                    emitError(e.toUserMessage("Не удалось загрузить историю"))
                }
            } finally {
                // Only the latest load clears the flag. A superseded load leaves it on, because
                // the newer load owns it.
                if (loadVersion == historyLoadVersion) _isLoading.value = false
            }

            if (loadVersion != historyLoadVersion) return@launch
            // If the coordinator had no pending reply when the load began, it is asked again,
            // because a send may have started during the load.
            awaitPendingReply(charId, pending ?: ChatSendCoordinator.pending(charId))
        }
        // Runs right away, in parallel with the launched load.
        refreshQuota()
    }

    /**
     * Prepends the page before olderHistoryCursor. It does nothing without a character or a
     * cursor, while any busy flag is set, or once hasOlderHistory is false.
     */
    fun loadOlderHistory() {
        val characterId = currentCharacterId ?: return
        val cursor = olderHistoryCursor ?: return
        if (isChatBusy() || !_hasOlderHistory.value) return
        // Captured so that a loadHistory started in the meantime makes this page stale and it is
        // discarded.
        val loadVersion = historyLoadVersion
        _isOlderHistoryLoading.value = true
        viewModelScope.launch {
            try {
                val page = api.getChatHistory(characterId, cursor).history
                if (loadVersion != historyLoadVersion || draftOwner != ChatDraftStore.currentOwner()) return@launch
                olderHistoryCursor = page.firstOrNull()?.message_id
                // Paging also stops when the server returns the same first id as the cursor just
                // sent, so a page of 200 that starts at the cursor cannot be loaded again and
                // again.
                _hasOlderHistory.value = page.size == 200 &&
                    olderHistoryCursor != null && olderHistoryCursor != cursor
                // Filtered older messages go in front of the current list, which keeps the order
                // oldest first.
                _messages.update { current -> withoutEmptyReplies(page) + current }
            } catch (c: CancellationException) {
                throw c
            } catch (e: Exception) {
                emitError(e.toUserMessage("Не удалось загрузить предыдущие сообщения"))
            } finally {
                _isOlderHistoryLoading.value = false
            }
        }
    }

    /**
     * Replaces the detail only on success. Failures are ignored and the previous value stays.
     */
    fun refreshCharacterDetail(charId: String? = currentCharacterId) {
        val id = charId ?: return
        viewModelScope.launch {
            runCatching { api.getCharacterDetail(id) }
                .onSuccess { _characterDetail.value = it }
        }
    }

    /**
     * Changes the favourite flag locally, and only when the loaded detail belongs to charId.
     */
    fun setCharacterFavoriteState(charId: String, isFavorite: Boolean) {
        _characterDetail.update { current ->
            if (current != null && current.id == charId) current.copy(is_favorite = isFavorite) else current
        }
    }

    /**
     * Failures are ignored, so quota keeps its last known value.
     */
    fun refreshQuota() {
        viewModelScope.launch {
            runCatching { AppDataRepository.getProfile(true).quota }
                .onSuccess { _quota.value = it }
        }
    }

    /**
     * Waits for a reply that the coordinator started earlier. With no pending reply it just clears
     * the sending state. Otherwise it shows the stream until the Deferred completes and then
     * reloads history to pick up the stored result.
     */
    private suspend fun awaitPendingReply(
        charId: String,
        pending: Deferred<ChatSendResponse>?
    ) {
        pending ?: run {
            _streamingReply.value = null
            _isSending.value = false
            return
        }
        _isSending.value = true
        // Launched separately because await below suspends. It copies stream chunks into
        // streamingReply until cancelled.
        val streamJob = viewModelScope.launch { collectStreamJob(charId) }

        try {
            pending.await()
        } catch (c: CancellationException) {
            throw c
        } catch (e: Exception) {
            // The outcome of the reply is taken from the history reloaded below.
        } finally {
            // Runs whether the reply succeeded or failed, so the stream collection never outlives
            // the request.
            streamJob.cancel()
            _streamingReply.value = null
            _isSending.value = false
        }
        // This starts a new load, which asks the coordinator again for a pending reply. A success
        // or a failure of the awaited reply shows up only as whatever the server history now
        // contains.
        loadHistory(charId)
    }

    /**
     * Blank text is ignored silently. A missing character or a busy chat hands the text back
     * through failSend. Otherwise the user message is shown at once and the request is started
     * through the coordinator.
     */
    fun sendMessage(msg: String, modelPreference: String? = null) {
        if (msg.isBlank()) return
        val charId = currentCharacterId ?: run {
            failSend(msg, "Диалог ещё открывается. Попробуйте отправить снова.")
            return
        }
        if (isChatBusy()) {
            failSend(msg, "Персонаж ещё отвечает — сообщение возвращено в поле ввода.")
            return
        }
        // The local greeting never reached the server, so it is removed before the first real
        // message is added.
        if (hasLocalGreeting) {
            _messages.value = _messages.value
                .filterNot { it.timestamp == LOCAL_GREETING_TIMESTAMP }
            hasLocalGreeting = false
        }
        // This timestamp is the key removeOptimisticMessage uses to find and remove the user
        // message if the send fails.
        val timestamp = nowTimestamp()
        val userMessage = ChatMessageDto(
            role = "user",
            content = msg,
            timestamp = timestamp,
            message_type = "text"
        )
        _messages.value = _messages.value + userMessage
        _isSending.value = true
        _streamingReply.value = null
        _error.value = null
        _paidRequestRequired.value = false

        // The coordinator supplies the token and the stream callback, then runs
        // sendMessagePending, and returns a Deferred for the response.
        val pending = ChatSendCoordinator.sendStreaming(charId, msg, draftOwner) { token, onEvent ->
            sendMessagePending(charId, msg, modelPreference, token, onEvent)
        }

        // Awaits the response in viewModelScope, so the optimistic message is resolved even though
        // sendMessage returns at once.
        viewModelScope.launch { sendMessageResult(pending, timestamp, msg, charId, userMessage) }
    }

    private suspend fun sendMessagePending(
        charId: String,
        msg: String,
        modelPreference: String?,
        token: String,
        onEvent: suspend (ChatStreamEvent) -> Unit,
    ): ChatSendResponse {
        // The id comes from the character, the exact message text and draftOwner, and travels as
        // request_id.
        val clientRequestId = ChatDraftStore.requestId(charId, msg, draftOwner)
        // The token and onEvent callback come from ChatSendCoordinator.sendStreaming and are
        // passed on unchanged.
        return ChatStreamClient.send(
            charId,
            ChatSendRequest(
                message = msg,
                model_preference = modelPreference,
                request_id = clientRequestId,
            ),
            token,
            onEvent,
        )
    }

    /**
     * Resolves one send. An ok status with a non-blank reply keeps the user message and appends
     * the reply. Any other status removes the user message and restores the draft. An exception
     * does the same and maps the error.
     */
    private suspend fun sendMessageResult(
        pending: Deferred<ChatSendResponse>,
        timestamp: String,
        msg: String,
        charId: String,
        userMessage: ChatMessageDto,
    ) {
        // Mirrors streamed text into streamingReply while the response is awaited. It is cancelled
        // in finally.
        val animationJob = viewModelScope.launch { collectStreamJob(charId) }
        try {
            val response = pending.await()
            val companionText = response.reply
            // An ok status with an empty reply counts as a failure, so the user message is removed
            // rather than left without an answer.
            if (response.status == "ok" && !companionText.isNullOrBlank()) {
                val modelMsg = ChatMessageDto(
                    role = "model",
                    content = companionText,
                    timestamp = nowTimestamp(),
                    message_type = "text",
                    debug_metadata = response.debug_metadata,
                )
                // Swap the optimistic user message for the server's copy and append the reply.
                _messages.value = _messages.value
                    .map { if (it == userMessage) response.user_message ?: it else it }
                    .plus(response.model_message ?: modelMsg)
                // Refreshed only after a successful reply.
                refreshQuota()
                return
            }
            // A failed status removes the optimistic user message. The text goes back to the input
            // through failSend below.
            removeOptimisticMessage(timestamp)
            // Either quota status, or the quota_exhausted code, raises the paid-request flag
            // before the error is shown.
            _paidRequestRequired.value =
                response.status == "quota_exhausted" ||
                    response.status == "quota_exceeded" ||
                    response.code == "quota_exhausted"
            // The server's reply text, if any, is shown as the error message. Otherwise a generic
            // text is used.
            failSend(
                msg,
                companionText?.takeIf { it.isNotBlank() } ?: "Персонаж не ответил. Попробуйте ещё раз.",
            )
        } catch (e: kotlinx.coroutines.CancellationException) {
            // Cancellation skips the draft rescue and error below, but finally still clears the
            // sending state.
            throw e
        } catch (e: Exception) {
            // Network and HTTP failures also undo the optimistic message and return the text to
            // the input.
            removeOptimisticMessage(timestamp)
            rescueDraft(msg)
            handleSendError(e, "Ошибка при отправке")
        } finally {
            // Runs on every outcome, including cancellation, so isSending and streamingReply never
            // stay set after the request ends.
            animationJob.cancel()
            _streamingReply.value = null
            _isSending.value = false
        }
    }

    /**
     * collectLatest keeps only the newest chunk. When the coordinator has no stream for the
     * character, this returns at once.
     */
    private suspend fun collectStreamJob(charId: String) {
        ChatSendCoordinator.stream(charId)?.collectLatest {
            _streamingReply.value = it
        }
    }

    /**
     * Maps a send failure to UI state. A 403 with code subscription_required and at least one
     * channel opens the subscription prompt and emits no error. A 402, or code quota_exhausted,
     * raises the paid flag. Other HTTP errors use the server's message or a text for the status
     * code.
     */
    private fun handleSendError(e: Exception, fallback: String) {
        if (e is HttpException) {
            val apiError = e.apiErrorDetailOrNull()
            // Without channels a subscription_required 403 is not a prompt. It falls through to
            // the generic HTTP error text.
            if (e.code() == 403 && apiError?.code == "subscription_required" && apiError.channels.isNotEmpty()) {
                _subscriptionRequired.value = SubscriptionRequiredInfo(
                    message = apiError.message ?: "Подпишитесь на обязательные каналы и повторите попытку.",
                    channels = apiError.channels
                )
                return
            }
            if (e.code() == 402 || apiError?.code == "quota_exhausted") {
                _paidRequestRequired.value = true
                emitError(apiError?.message ?: "Дневной баланс и токен-кредиты исчерпаны.")
                return
            }
            // For example, a 500 with no parsable error body shows httpStatusMessage(500,
            // fallback).
            emitError(apiError?.message ?: httpStatusMessage(e.code(), fallback))
        } else {
            emitError(e.toUserMessage(fallback))
        }
    }

    private fun emitError(message: String) {
        _error.value = message
        _errorRevision.value += 1
    }

    // Returns the text to the input and the draft store, then shows the error.
    private fun failSend(msg: String, message: String) {
        // The draft is restored before the error is emitted, so the input is filled when the error
        // appears.
        rescueDraft(msg)
        emitError(message)
    }

    /**
     * Puts the text back into the input and also saves it as the draft for the current character
     * under draftOwner. With no character set, only the input is restored.
     */
    private fun rescueDraft(msg: String) {
        _restoredDraft.value = msg
        currentCharacterId?.let { charId ->
            ChatDraftStore.save(charId, msg, draftOwner)
        }
    }

    fun consumeRestoredDraft() {
        _restoredDraft.value = null
    }

    fun dismissSubscriptionRequired() {
        _subscriptionRequired.value = null
    }

    /**
     * Has no busy check and does not clear the current error, so it can run alongside a send.
     */
    fun loadImageOptions() {
        val charId = currentCharacterId ?: return
        _isImageOptionsLoading.value = true
        viewModelScope.launch {
            try {
                _imageOptions.value = api.getImageGenerationOptions(charId)
            } catch (e: Exception) {
                emitError(e.toUserMessage("Ошибка загрузки лимитов генерации"))
            } finally {
                _isImageOptionsLoading.value = false
            }
        }
    }

    /**
     * Refused while any busy flag is set. The coordinator runs the image request with no message
     * text.
     */
    fun generateImage(model: String) {
        val charId = currentCharacterId ?: return
        if (isChatBusy()) return
        _isImageGenerating.value = true
        _error.value = null
        val pending = ChatSendCoordinator.send(charId, null, draftOwner) { token ->
            api.generateImage(charId, GenerateImageRequest(model), "Bearer $token").let {
                // The image response is wrapped in a ChatSendResponse so the coordinator can treat
                // it like a chat reply.
                ChatSendResponse(status = it.status, model_label = null, model_message = it.message)
            }
        }
        viewModelScope.launch { saveGeneratedImage(pending) }
    }

    /**
     * Дожидается готовой картинки и заменяет локальное приветствие сообщением из ответа.
     */
    private suspend fun saveGeneratedImage(pending: Deferred<ChatSendResponse>) {
        try {
            val response = pending.await()
            val modelMessage = response.model_message
            // Success needs both the ok status and a message. The local greeting is dropped, the
            // image is appended, and the image options and quota are reloaded.
            if (response.status == "ok" && modelMessage != null) {
                hasLocalGreeting = false
                _messages.value = _messages.value
                    .filter { it.timestamp != LOCAL_GREETING_TIMESTAMP } +
                    modelMessage
                loadImageOptions()
                refreshQuota()
            } else {
                emitError("Не удалось сохранить изображение")
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleSendError(e, "Ошибка генерации изображения")
        } finally {
            _isImageGenerating.value = false
        }
    }

    /**
     * Same flow as generateImage, with a voice request and the isVoiceGenerating flag.
     */
    fun generateVoice() {
        val charId = currentCharacterId ?: return
        if (isChatBusy()) return
        _isVoiceGenerating.value = true
        _error.value = null
        val pending = ChatSendCoordinator.send(charId, null, draftOwner) { token ->
            api.generateVoice(charId, GenerateVoiceRequest(), "Bearer $token").let {
                ChatSendResponse(status = it.status, model_label = null, model_message = it.message)
            }
        }
        viewModelScope.launch { saveGeneratedVoice(pending) }
    }

    /**
     * Дожидается готовой озвучки и заменяет приветствие сообщением сервера.
     */
    private suspend fun saveGeneratedVoice(pending: Deferred<ChatSendResponse>) {
        try {
            val response = pending.await()
            val modelMessage = response.model_message
            // An ok status without a message is reported as a failure to save the voice message.
            if (response.status == "ok" && modelMessage != null) {
                hasLocalGreeting = false
                _messages.value = _messages.value
                    .filter { it.timestamp != LOCAL_GREETING_TIMESTAMP } +
                    modelMessage
                refreshQuota()
            } else {
                emitError("Не удалось сохранить озвучку")
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleSendError(e, "Ошибка генерации озвучки")
        } finally {
            _isVoiceGenerating.value = false
        }
    }

    /**
     * Asks the server to undo the last message and then reloads history instead of editing the
     * list locally.
     */
    fun undoLast() {
        val charId = currentCharacterId ?: return
        if (!beginHistoryMutation()) return
        viewModelScope.launch {
            try {
                api.undoLastMessage(charId)
                // loadHistory turns isLoading on before finally clears isHistoryMutating, so the
                // chat stays busy the whole time.
                loadHistory(charId)
            } catch (e: Exception) {
                emitError(e.toUserMessage("Ошибка отмены"))
            } finally {
                _isHistoryMutating.value = false
            }
        }
    }

    /**
     * Asks the server to extend the last reply. isSending is raised first, so other sends and
     * history edits are refused meanwhile.
     */
    fun continueReply() {
        val charId = currentCharacterId ?: return
        if (isChatBusy()) return
        _isSending.value = true
        _error.value = null
        _paidRequestRequired.value = false
        val pending = ChatSendCoordinator.send(charId, null, draftOwner) { token ->
            api.continueReply(charId, "Bearer $token")
        }
        viewModelScope.launch { finishContinuedReply(pending) }
    }

    /**
     * Дожидается продолжения обычного ответа и подставляет итоговое сообщение.
     */
    private suspend fun finishContinuedReply(pending: Deferred<ChatSendResponse>) {
        try {
            val response = pending.await()
            // The server's model_message is appended as a new message when present. Otherwise a
            // message is built from the reply text.
            if (response.status == "ok" && !response.reply.isNullOrBlank()) {
                _messages.value = _messages.value + (response.model_message ?: ChatMessageDto(
                    role = "model",
                    content = response.reply.orEmpty(),
                    timestamp = nowTimestamp(),
                    "text",
                    debug_metadata = response.debug_metadata,
                ))
                refreshQuota()
            } else {
                // The same quota statuses as in sendMessageResult raise the paid flag. No draft is
                // restored, because no user text is involved.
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

    /**
     * Regenerates the last model text reply, skipping the local greeting. The old reply is removed
     * from the list at once and a coroutine requests a new one.
     */
    fun repeatLastReply() {
        val charId = currentCharacterId ?: return
        if (isChatBusy()) return
        val snapshot = _messages.value
        // Images, voice and other non-text model messages are never chosen, even when they come
        // last.
        val lastModelIndex = snapshot.indexOfLast { message ->
            message.role == "model" && (message.message_type ?: "text") == "text" &&
                message.timestamp != LOCAL_GREETING_TIMESTAMP
        }
        // Nothing happens when there is no model text reply, for example when the chat holds only
        // the greeting.
        if (lastModelIndex < 0) return

        // Последний ответ модели убирается локально до того, как сервер сгенерирует новый.
        val removedModel = snapshot[lastModelIndex]
        // The message is removed only if the same message is still at that index when the update
        // runs. Otherwise the list is left as it is.
        _messages.update { current ->
            if (current.getOrNull(lastModelIndex) == removedModel) {
                current.toMutableList().apply { removeAt(lastModelIndex) }
            } else {
                current
            }
        }
        // Raised here, before the coroutine starts, so isChatBusy blocks other actions at once.
        _isSending.value = true
        _error.value = null
        viewModelScope.launch { repeatLastReplyJob(charId, lastModelIndex, removedModel) }
    }

    /**
     * Asks for a new reply through the coordinator and inserts it where the old reply was. On
     * failure the old reply goes back to the same place.
     */
    private suspend fun repeatLastReplyJob(charId: String, previousMessageIndex: Int, previousMessage: ChatMessageDto) {
        try {
            val response = ChatSendCoordinator.send(charId, null, draftOwner) { token ->
                api.repeatReply(charId, "Bearer $token")
            }.await()
            if (response.status == "ok" && !response.reply.isNullOrBlank()) {
                // The old message_id is kept. Without server variants, the new reply is its only
                // variant. A missing index falls back to the last variant, so three variants give
                // index 2 and no variants give 0.
                _messages.update { messages ->
                    val updated = messages.toMutableList()
                    updated.add(
                        previousMessageIndex.coerceAtMost(updated.size),
                        ChatMessageDto(
                            role = "model",
                            content = response.reply ?: "",
                            timestamp = nowTimestamp(),
                            message_type = "text",
                            reply_variants = response.reply_variants.orEmpty().ifEmpty { listOf(response.reply ?: "") },
                            reply_variant_index = response.reply_variant_index
                                ?: response.reply_variants?.lastIndex?.coerceAtLeast(0) ?: 0,
                            debug_metadata = response.debug_metadata,
                            message_id = previousMessage.message_id
                        )
                    )
                    updated
                }
                refreshQuota()
            } else {
                // A failed status puts the removed reply back before the error is shown.
                restorePreviousMessage(previousMessageIndex, previousMessage)
                emitError(response.reply?.takeIf { it.isNotBlank() } ?: "Не удалось повторить ответ")
            }
        } catch (e: Exception) {
            restorePreviousMessage(previousMessageIndex, previousMessage)
            handleSendError(e, "Ошибка повторной генерации")
        } finally {
            _isSending.value = false
        }
    }

    /**
     * The index is capped at the list size, so if the list shrank in the meantime the message is
     * appended instead of throwing.
     */
    private fun restorePreviousMessage(index: Int, message: ChatMessageDto) {
        _messages.update { messages ->
            val updated = messages.toMutableList()
            updated.add(index.coerceAtMost(updated.size), message)
            updated
        }
    }

    /**
     * Switches a model message to another stored reply variant on the server and then updates it
     * in place.
     */
    fun selectReplyVariant(messageIndex: Int, targetIndex: Int) {
        val charId = currentCharacterId ?: return
        val message = _messages.value.getOrNull(messageIndex) ?: return
        val variants = message.reply_variants.orEmpty()
        val current = message.reply_variant_index ?: return
        // Nothing happens with fewer than two variants, a target out of range, or the variant
        // already shown.
        if (variants.size < 2 || targetIndex !in variants.indices || targetIndex == current) return
        if (!beginHistoryMutation()) return
        _error.value = null
        viewModelScope.launch {
            try {
                // The request carries both the target index and the current index.
                val response = api.selectReplyVariant(
                    charId,
                    ReplyVariantSelectRequest(targetIndex, current)
                )
                val selectedReply = response.reply
                val updatedVariants = response.reply_variants
                // An ok status still fails here when the reply is blank or no variants come back.
                if (response.status != "ok" ||
                    selectedReply.isBlank() ||
                    updatedVariants.isEmpty()
                ) {
                    emitError("Не удалось выбрать вариант ответа")
                    return@launch
                }
                // The message is looked up again because the list may have changed during the
                // request. Nothing is written when that index is gone or no longer holds a model
                // message.
                _messages.update { currentMessages ->
                    val target = currentMessages.getOrNull(messageIndex)
                    if (target == null || target.role != "model") return@update currentMessages
                    currentMessages.toMutableList().also { mutable ->
                        mutable[messageIndex] = target.copy(
                            content = selectedReply,
                            timestamp = nowTimestamp(),
                            message_type = "text",
                            reply_variants = updatedVariants,
                            reply_variant_index = response.reply_variant_index,
                            debug_metadata = response.debug_metadata
                        )
                    }
                }
            } catch (e: Exception) {
                handleSendError(e, "Ошибка выбора варианта")
            } finally {
                _isHistoryMutating.value = false
            }
        }
    }

    /**
     * Clears the history on the server and then resets paging. If the cached detail has a
     * description, the local greeting is shown again.
     */
    fun clearHistory() {
        val charId = currentCharacterId ?: return
        if (!beginHistoryMutation()) return
        viewModelScope.launch {
            try {
                api.clearHistory(charId)
                _hasOlderHistory.value = false
                olderHistoryCursor = null
                // Uses the detail already loaded instead of fetching it again.
                greetingFromDetail(_characterDetail.value)?.let { greeting ->
                    hasLocalGreeting = true
                    _messages.value = listOf(localGreetingMessage(greeting))
                } ?: run {
                    hasLocalGreeting = false
                    _messages.value = emptyList()
                }
            } catch (e: Exception) {
                emitError(e.toUserMessage("Ошибка очистки истории"))
            } finally {
                _isHistoryMutating.value = false
            }
        }
    }

    // Character notes
    fun loadNote() {
        // Without a character, the note and the loading flag stay unchanged.
        val charId = currentCharacterId ?: return
        _noteLoading.value = true
        viewModelScope.launch {
            try {
                val response = api.getNote(charId)
                _note.value = response.note
                _noteMaxLength.value = response.max_length
                // The text and the limit are written before the revision is bumped, so a collector
                // of the revision reads the new values.
                _noteLoadRevision.value += 1
            } catch (e: Exception) {
                emitError(e.toUserMessage("Ошибка загрузки заметки"))
            } finally {
                _noteLoading.value = false
            }
        }
    }

    /**
     * The local note changes only after the server accepts the text. On failure it keeps the
     * previous value.
     */
    fun saveNote(text: String) {
        val charId = currentCharacterId ?: return
        viewModelScope.launch {
            try {
                api.saveNote(charId, NoteRequest(text))
                _note.value = text
            } catch (e: Exception) {
                emitError(e.toUserMessage("Ошибка сохранения заметки"))
            }
        }
    }

    /**
     * The note is cleared locally only after the server confirms the deletion.
     */
    fun deleteNote() {
        val charId = currentCharacterId ?: return
        viewModelScope.launch {
            try {
                api.deleteNote(charId)
                _note.value = ""
            } catch (e: Exception) {
                emitError(e.toUserMessage("Ошибка удаления заметки"))
            }
        }
    }

    // Snapshots
    fun loadSnapshots() {
        // Has no busy check. The loading flag is set inside the coroutine, so it turns on a little
        // after the call.
        val charId = currentCharacterId ?: return
        viewModelScope.launch {
            _isSnapshotsLoading.value = true
            try {
                val response = api.getSnapshots(charId)
                _snapshots.value = response.snapshots
                _snapshotCount.value = response.count
                _snapshotLimit.value = response.limit
                _canCreateSnapshot.value = response.can_create
            } catch (c: CancellationException) {
                throw c
            } catch (e: Exception) {
                emitError(e.toUserMessage("Не удалось загрузить кадры"))
            } finally {
                _isSnapshotsLoading.value = false
            }
        }
    }

    /**
     * Creates a snapshot and then fetches the list again to refresh the count, the limit and the
     * create flag. It is treated as a history mutation, so it waits for the chat to be idle.
     */
    fun createSnapshot() {
        val charId = currentCharacterId ?: return
        if (!beginHistoryMutation()) return
        viewModelScope.launch {
            _isSnapshotCreating.value = true
            try {
                api.createSnapshot(charId, SnapshotCreateRequest())
                val response = api.getSnapshots(charId)
                _snapshots.value = response.snapshots
                _snapshotCount.value = response.count
                _snapshotLimit.value = response.limit
                _canCreateSnapshot.value = response.can_create
            } catch (e: Exception) {
                emitError(e.toUserMessage("Ошибка создания кадра"))
            } finally {
                _isSnapshotCreating.value = false
                // Also cleared here, although this function never sets it.
                _isSnapshotsLoading.value = false
                _isHistoryMutating.value = false
            }
        }
    }

    fun loadSnapshot(snapshotId: String) {
        val charId = currentCharacterId ?: return
        // Restoring replaces the server history. The following loadHistory shows the result and
        // sets isLoading before isHistoryMutating is cleared.
        if (!beginHistoryMutation()) return
        viewModelScope.launch {
            try {
                api.loadSnapshot(charId, snapshotId)
                loadHistory(charId) // reload chat after snapshot restored
            } catch (e: Exception) {
                emitError(e.toUserMessage("Ошибка загрузки снапшота"))
            } finally {
                _isHistoryMutating.value = false
            }
        }
    }

    /**
     * Unlike the other snapshot actions, this does not need a current character. The list refresh
     * after it does, and is skipped without one.
     */
    fun deleteSnapshot(snapshotId: String) {
        if (!beginHistoryMutation()) return
        viewModelScope.launch {
            try {
                api.deleteSnapshot(snapshotId)
                // loadSnapshots launches its own coroutine, so isHistoryMutating is cleared before
                // the list finishes reloading.
                loadSnapshots()
            } catch (e: Exception) {
                emitError(e.toUserMessage("Ошибка удаления снапшота"))
            } finally {
                _isHistoryMutating.value = false
            }
        }
    }

    /**
     * Also clears the paid-request flag. subscriptionRequired stays until
     * dismissSubscriptionRequired is called.
     */
    fun clearError() {
        _error.value = null
        _paidRequestRequired.value = false
    }

    /**
     * Keeps the first keepCount messages. The server receives keepCount and the id of the first
     * message to drop. With five messages and keepCount 3, the fourth message's id is sent.
     */
    fun truncateTo(keepCount: Int) {
        val charId = currentCharacterId ?: return
        if (!beginHistoryMutation()) return
        viewModelScope.launch {
            try {
                // A missing message at keepCount, or one without an id, fails before any request.
                // That exception's message becomes the shown error.
                val keepMessageId = _messages.value.getOrNull(keepCount)?.message_id
                    ?: throw IllegalStateException("Обновите историю перед откатом")
                api.truncateHistory(charId, TruncateRequest(keepCount, keepMessageId))
                // The local list is cut only after the server accepted the truncation.
                _messages.value = _messages.value.take(keepCount)
            } catch (e: Exception) {
                emitError(e.toUserMessage("Ошибка отката истории"))
            } finally {
                _isHistoryMutating.value = false
            }
        }
    }

    /**
     * Truncates the history and then sends content again as a new message. If either step is
     * refused or fails, the text goes back to the input.
     */
    fun retryFrom(keepCount: Int, content: String) {
        val charId = currentCharacterId ?: run {
            failSend(content, "Диалог ещё открывается. Попробуйте повторить снова.")
            return
        }
        // Uses the same busy check as the other history edits. A refusal restores the draft
        // instead of dropping the text.
        if (!beginHistoryMutation()) {
            failSend(content, "Персонаж ещё отвечает — сообщение возвращено в поле ввода.")
            return
        }
        viewModelScope.launch {
            try {
                val keepMessageId = _messages.value.getOrNull(keepCount)?.message_id
                    ?: throw IllegalStateException("Обновите историю перед откатом")
                api.truncateHistory(charId, TruncateRequest(keepCount, keepMessageId))
                _messages.value = _messages.value.take(keepCount)
            } catch (c: CancellationException) {
                // On cancellation the text is also returned and the mutation flag cleared before
                // the exception is rethrown.
                rescueDraft(content)
                _isHistoryMutating.value = false
                throw c
            } catch (e: Exception) {
                // Если откат не прошёл, история не меняется и сообщение не отправляется.
                rescueDraft(content)
                emitError(e.toUserMessage("Ошибка отката истории"))
                _isHistoryMutating.value = false
                return@launch
            }
            // Must be cleared before sendMessage, because isChatBusy would otherwise refuse the
            // send and return the text as a failure.
            _isHistoryMutating.value = false
            sendMessage(content)
        }
    }

    /**
     * Any failure yields null, so a failed detail request never fails the history load.
     */
    private suspend fun loadHistoryDetail(charId: String): CharacterDetailDto? {
        return try {
            api.getCharacterDetail(charId)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Matches on role user and the exact timestamp, so only the optimistic message created with
     * that timestamp is removed.
     */
    private fun removeOptimisticMessage(timestamp: String) {
        _messages.update { current ->
            current.filterNot { it.role == "user" && it.timestamp == timestamp }
        }
    }

    /**
     * Any one of these six flags blocks sends, generation, paging and history edits. Loading image
     * options, notes or snapshots does not count as busy.
     */
    private fun isChatBusy(): Boolean =
        _isLoading.value ||
            _isOlderHistoryLoading.value ||
            _isSending.value ||
            _isImageGenerating.value ||
            _isVoiceGenerating.value ||
            _isHistoryMutating.value

    /**
     * Checks that the chat is idle and sets the mutation flag in one step. The caller must clear
     * it in its finally block.
     */
    private fun beginHistoryMutation(): Boolean {
        if (isChatBusy()) return false
        _isHistoryMutating.value = true
        return true
    }

    companion object {
        /**
         * A fixed timestamp that the server never produces. It tells the local greeting apart from
         * real messages.
         */
        internal const val LOCAL_GREETING_TIMESTAMP = "__local_greeting__"

        /**
         * ISO-8601 UTC instant as produced by Instant.toString. It serves as the timestamp of
         * locally created messages.
         */
        fun nowTimestamp(): String = Instant.now().toString()
    }

}
