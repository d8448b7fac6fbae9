/*
 * Composes the chat screen from ChatViewModel and SettingsViewModel flows. The message list can
 * start with a row for older pages and end with a trailing item for the streaming reply. Below it
 * sits an input bar backed by a stored draft, and each dialog appears while its own remembered
 * flag or value is set. Scrolling runs through three effects: a single jump to the end after the
 * first load, a collector that follows new text, and loading of older pages once the user reaches
 * the top. Message actions and dialogs report back through shared remembered state rather than
 * return values.
 */
package ru.gallanor.tai.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.fadeIn
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.EditNote
import androidx.compose.material.icons.filled.FastForward
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.RecordVoiceOver
import androidx.compose.material.icons.filled.Wallpaper
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.gallanor.tai.AppSettings
import ru.gallanor.tai.data.api.ChatDebugMetadataDto
import ru.gallanor.tai.data.api.ChatMessageDto
import ru.gallanor.tai.data.api.SnapshotDto
import ru.gallanor.tai.data.local.ChatDraftStore
import ru.gallanor.tai.shared.ChatWallpaperStore
import ru.gallanor.tai.ui.components.INTERFACE_STYLE_FRESH
import ru.gallanor.tai.ui.components.LocalInterfaceStyle
import ru.gallanor.tai.ui.components.LocalVisualEffectsEnabled
import ru.gallanor.tai.ui.components.TaiLoadingIndicator
import ru.gallanor.tai.ui.components.TaiTopAppBar
import ru.gallanor.tai.ui.localization.LocalizedText
import ru.gallanor.tai.ui.localization.tr
import ru.gallanor.tai.util.SubscriptionRequiredInfo
import ru.gallanor.tai.util.openExternalUrl
import ru.gallanor.tai.ui.viewmodels.ChatViewModel
import ru.gallanor.tai.ui.viewmodels.ChatViewModel.Companion.LOCAL_GREETING_TIMESTAMP
import ru.gallanor.tai.ui.viewmodels.SettingsViewModel

/**
 * The chat with one character (ChatRoute): its history, older pages loaded at the top, the reply streamed
 * into the thread, the selected message's actions, and an input bar whose text is kept as a draft. The top
 * bar opens the chat's action menu (image, voice, continue, note, snapshots, wallpaper, undo, clear, reply
 * length); behind the thread lies this account's wallpaper for the character, else the expressive backdrop.
 */
@Composable
internal fun ChatScreen(
    characterId: String,
    onBack: () -> Unit,
    onCharacterProfileClick: () -> Unit,
    onOpenSubscriptions: () -> Unit,
    viewModel: ChatViewModel = viewModel(),
    settingsViewModel: SettingsViewModel = viewModel(),
) {
    // The context is used for the wallpaper store, opening channel links and the message rows. The
    // clipboard and coroutine scope are handed to the message action panel.
    val context = LocalContext.current
    val clipboard = LocalClipboard.current
    val coroutineScope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    val messages by viewModel.messages.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    // The State object itself is kept, not just its value, so ScrollToLatestCollector can read
    // whether a send is still running at the moment each layout change arrives.
    val isSendingState = viewModel.isSending.collectAsState()
    val isSending by isSendingState
    val streamingReply by viewModel.streamingReply.collectAsState()
    val isHistoryMutating by viewModel.isHistoryMutating.collectAsState()
    val isImageGenerating by viewModel.isImageGenerating.collectAsState()
    val isVoiceGenerating by viewModel.isVoiceGenerating.collectAsState()
    val hasOlderHistory by viewModel.hasOlderHistory.collectAsState()
    val isOlderHistoryLoading by viewModel.isOlderHistoryLoading.collectAsState()
    val error by viewModel.error.collectAsState()
    val errorRevision by viewModel.errorRevision.collectAsState()
    val restoredDraft by viewModel.restoredDraft.collectAsState()
    val paidRequestRequired by viewModel.paidRequestRequired.collectAsState()
    val subscriptionRequired by viewModel.subscriptionRequired.collectAsState()
    // This is also kept as a State and passed down as is, so the rows read the character detail
    // current when they draw.
    val characterDetail = viewModel.characterDetail.collectAsState()
    val quota by viewModel.quota.collectAsState()
    val settings by settingsViewModel.settings.collectAsState()
    val responseLength by settingsViewModel.responseLength.collectAsState()
    val isSavingSettings by settingsViewModel.isSavingSettings.collectAsState()
    val settingsError by settingsViewModel.error.collectAsState()
    // One flag gathers all six busy states. It disables send, loading older messages, and the menu
    // actions that start or change work on the server.
    val chatBusy = isLoading || isSending || isHistoryMutating || isImageGenerating || isVoiceGenerating ||
        isOlderHistoryLoading

    val freshStyle = LocalInterfaceStyle.current == INTERFACE_STYLE_FRESH
    // The preset string is read from AppSettings on each composition. Any value other than "small"
    // or "large" gets the default bodyLarge.
    val chatMessageTextStyle = when (AppSettings.chatFontSizePreset.value) {
        "small" -> MaterialTheme.typography.bodyMedium
        "large" -> MaterialTheme.typography.bodyLarge.copy(fontSize = 19.sp, lineHeight = 26.sp)
        else -> MaterialTheme.typography.bodyLarge
    }
    val headerCharacterName = characterDetail.value?.name.orEmpty()
    val headerAvatarUrl = ""

    // The draft owner is captured once for the life of this screen. The input draft and the
    // wallpaper store are both scoped to it.
    val draftOwner = remember { ChatDraftStore.currentOwner() }
    // The input starts from the saved draft of this character and owner, and is recreated when the
    // character changes.
    val inputText = remember(characterId) { mutableStateOf(TextFieldValue(ChatDraftStore.get(characterId, draftOwner))) }
    // Holds the messageKey of the one expanded message, or null when none is selected. Because
    // keys come from messageKey, the selection follows a stored message across list changes.
    val selectedMessageKey = remember { mutableStateOf<String?>(null) }
    // Message actions put text here; the effect below moves it into the input and clears it.
    val pendingInputDraft = remember { mutableStateOf<String?>(null) }
    // A non-null value shows DebugMetadataDialog. Dismissing that dialog sets it back to null.
    val debugMetadata = remember { mutableStateOf<ChatDebugMetadataDto?>(null) }
    // This flag is shared by the scroll watcher, the follow collector, the older-history trigger
    // and send, which resets it.
    val userScrolledUp = remember { mutableStateOf(false) }
    // Guards the jump to the end so it happens only once, not every time messages.size changes.
    val initialScrollDone = remember { mutableStateOf(false) }
    val listState = rememberLazyListState()
    // Remembered per view model, so the same action instance serves both the top-of-list trigger
    // and the "load older" button.
    val loadOlderHistory = remember(viewModel) { LoadOlderHistoryAction(viewModel) }
    val showActionMenu = remember { mutableStateOf(false) }
    val showImageDialog = remember { mutableStateOf(false) }
    val showNote = remember { mutableStateOf(false) }
    val showSnapshots = remember { mutableStateOf(false) }
    val snapshotToRestore = remember { mutableStateOf<SnapshotDto?>(null) }
    val showWallpaperEditor = remember { mutableStateOf(false) }
    val confirmClear = remember { mutableStateOf(false) }
    // The wallpaper is stored per account (the draft owner) and per character.
    val wallpaperStore = remember(characterId, draftOwner) { ChatWallpaperStore(context, draftOwner, characterId) }
    // Bumped by the wallpaper editor. The new value re-reads the store's options below and is
    // passed to the background so it redraws.
    val wallpaperRevision = remember { mutableStateOf(0) }
    val hasWallpaper = remember(wallpaperStore, wallpaperRevision.value) { wallpaperStore.options().present }

    // History loads again whenever the character id changes.
    LaunchedEffect(characterId) { viewModel.loadHistory(characterId) }
    // The draft effect is keyed like the input itself, on character and owner, and is given the
    // live input state.
    DisposableEffect(characterId, draftOwner) { ChatInputDraftDisposable(characterId, draftOwner, inputText) }
    // A failed send gives its text back; an edited message puts its text into the input.
    LaunchedEffect(restoredDraft) {
        restoredDraft?.let {
            // The cursor goes to the end of the restored text; for "Hello" the selection is
            // TextRange(5).
            inputText.value = TextFieldValue(it, TextRange(it.length))
            // Consuming the draft clears it in the view model, so the same text can trigger this
            // effect again later.
            viewModel.consumeRestoredDraft()
        }
    }
    // Keyed on the pending text. Resetting it to null afterwards lets an identical text set later
    // restart the effect.
    LaunchedEffect(pendingInputDraft.value) {
        pendingInputDraft.value?.let {
            inputText.value = TextFieldValue(it, TextRange(it.length))
            pendingInputDraft.value = null
        }
    }
    // The paid-request prompt shows its own error text.
    LaunchedEffect(errorRevision) {
        // The key is the revision, not the text, so a repeated identical error still shows a new
        // snackbar. The error value is read at launch time.
        val message = error
        if (message != null && !paidRequestRequired) snackbarHostState.showSnackbar(tr(message))
    }

    // Finds the last model message of text type, where a null type counts as text. The result is
    // −1 if there is none, or if that message is the locally added greeting. For example,
    // [greeting, user] gives −1, because index 0 carries LOCAL_GREETING_TIMESTAMP.
    val latestReplyIndex = messages.indexOfLast { it.role == "model" && (it.message_type ?: "text") == "text" }
        .takeIf { it >= 0 && messages[it].timestamp != LOCAL_GREETING_TIMESTAMP } ?: -1
    // When the "older" row exists it occupies list index 0, so every message sits one index
    // further down.
    val olderItems = if (hasOlderHistory) 1 else 0
    LaunchedEffect(isLoading, messages.size) {
        if (!isLoading && messages.isNotEmpty() && !initialScrollDone.value) {
            // With older history and 20 messages this scrolls to item 1 + 20 − 1 = 20, the last
            // message. The streaming item is not counted.
            listState.scrollToItem(olderItems + messages.size - 1)
            initialScrollDone.value = true
        }
    }
    // Only a scroll the user makes away from the end stops the list from following new text.
    LaunchedEffect(listState) {
        // The flag changes only while a scroll is in progress. A drag that leaves room below sets
        // it to true; a scroll that ends at the bottom sets it back to false. Layout changes alone
        // never touch it.
        snapshotFlow { listState.isScrollInProgress to listState.canScrollForward }
            .collect { (scrolling, canScrollForward) -> if (scrolling) userScrolledUp.value = canScrollForward }
    }
    val hasStreamingReply = streamingReply != null
    // Restarts when a streaming reply appears or ends. It emits the item count, the last visible
    // index, and how many pixels that item extends past the viewport's end (positive means cut
    // off), or null when nothing is visible.
    LaunchedEffect(listState, hasStreamingReply) {
        snapshotFlow {
            val info = listState.layoutInfo
            info.visibleItemsInfo.lastOrNull()?.let { last ->
                Triple(info.totalItemsCount, last.index, last.offset + last.size - info.viewportEndOffset)
            }
        }.collect(ScrollToLatestCollector(listState, hasStreamingReply, userScrolledUp, isSendingState))
    }
    // derivedStateOf turns per-pixel scroll changes into one boolean, so the effect below reruns
    // only when "at the very top" flips.
    val reachedTop by remember {
        derivedStateOf { listState.firstVisibleItemIndex == 0 && listState.firstVisibleItemScrollOffset == 0 }
    }
    LaunchedEffect(reachedTop, userScrolledUp.value, hasOlderHistory) {
        // All three conditions are needed. The list starts at index 0 before the first jump to the
        // end, and requiring userScrolledUp keeps that initial position from loading older pages
        // on its own.
        if (reachedTop && userScrolledUp.value && hasOlderHistory) loadOlderHistory()
    }

    Scaffold(
        topBar = {
            TaiTopAppBar(
                title = headerCharacterName,
                modifier = Modifier.clickable(onClickLabel = tr("Профиль персонажа"), onClick = onCharacterProfileClick),
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = tr("Назад"))
                    }
                },
                actions = {
                    IconButton(onClick = { viewModel.refreshQuota(); showActionMenu.value = true }) {
                        // Tapping this icon refreshes the quota before opening the menu, and the
                        // menu only appears once a quota value exists.
                        Icon(Icons.Default.MoreVert, contentDescription = tr("Действия чата"))
                    }
                    CharacterIdentityAvatar(
                        name = headerCharacterName,
                        avatarUrl = headerAvatarUrl,
                        size = 36.dp,
                        modifier = Modifier.padding(end = 12.dp),
                        onClick = onCharacterProfileClick,
                    )
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        bottomBar = {
            val send = {
                val text = inputText.value.text.trim()
                if (text.isNotEmpty()) {
                    // Sending trims the text, so whitespace-only input sends nothing. The field is
                    // cleared before the call, and resetting userScrolledUp makes the list follow
                    // the new reply.
                    inputText.value = TextFieldValue("")
                    userScrolledUp.value = false
                    viewModel.sendMessage(text)
                }
            }
            Row(
                Modifier.fillMaxWidth().navigationBarsPadding().imePadding().padding(8.dp),
                verticalAlignment = Alignment.Bottom,
            ) {
                // Every keystroke replaces the whole TextFieldValue, so cursor and selection are
                // kept along with the text.
                OutlinedTextField(
                    value = inputText.value,
                    onValueChange = { inputText.value = it },
                    modifier = Modifier.weight(1f),
                    placeholder = { LocalizedText("Сообщение") },
                    maxLines = 5,
                    shape = RoundedCornerShape(24.dp),
                )
                // The button is disabled while any chat work is running, even though the text is
                // kept.
                IconButton(onClick = send, enabled = inputText.value.text.isNotBlank() && !chatBusy) {
                    Icon(Icons.AutoMirrored.Filled.Send, contentDescription = tr("Отправить"))
                }
            }
        },
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // A stored wallpaper takes precedence. The expressive backdrop is drawn only when
            // there is no wallpaper and the setting allows it.
            if (hasWallpaper) {
                ChatWallpaperBackground(wallpaperStore, wallpaperRevision.value, LocalVisualEffectsEnabled.current)
            } else if (AppSettings.chatBackdropEnabled.value) {
                ChatExpressiveBackdrop(Modifier.fillMaxSize())
            }
            LazyColumn(
                state = listState,
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // This row occupies index 0, which is why the initial scroll and the older-page
                // trigger account for it.
                if (hasOlderHistory) {
                    item(key = "older") {
                        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                            if (isOlderHistoryLoading) {
                                TaiLoadingIndicator(Modifier.size(36.dp))
                            } else {
                                // The manual "load older" button goes through the same action as
                                // reaching the top, and is disabled while any chat work runs.
                                TextButton(onClick = loadOlderHistory, enabled = !chatBusy) {
                                    LocalizedText("Загрузить предыдущие сообщения")
                                }
                            }
                        }
                    }
                }
                // Keys come from messageKey, so stored messages keep their items and animation
                // state when older pages are inserted above them.
                itemsIndexed(messages, key = { index, msg -> messageKey(index, msg) }) { index, msg ->
                    val messageType = msg.message_type ?: "text"
                    // The image and audio layouts apply only when there is a non-blank media URL.
                    // Otherwise the message falls back to text display.
                    val isImage = messageType == "image" && !msg.media_url.isNullOrBlank()
                    val isAudio = messageType == "audio" && !msg.media_url.isNullOrBlank()
                    val isUser = msg.role == "user"
                    val msgKey = messageKey(index, msg)
                    val isSelected = selectedMessageKey.value == msgKey
                    val replyVariants = msg.reply_variants.orEmpty()
                    // The server switches the variants of its latest reply only.
                    val showReplyVariants = index == latestReplyIndex && replyVariants.size > 1
                    // An out-of-range or missing index falls back to 0. For example, index 5 with
                    // 3 variants shows the first variant.
                    val currentReplyVariant = msg.reply_variant_index?.takeIf { it in replyVariants.indices } ?: 0
                    Column(Modifier.fillMaxWidth()) {
                        // The state starts hidden and targets visible, so the fade plays whenever
                        // the item enters composition, including after it scrolls back into view.
                        val appeared = remember { MutableTransitionState(false).apply { targetState = true } }
                        AnimatedVisibility(visibleState = appeared, enter = fadeIn()) {
                            // ChatMessageRowContent builds the row and is applied to this
                            // AnimatedVisibility scope through (this).
                            ChatMessageRowContent(
                                isUser, freshStyle, headerCharacterName, headerAvatarUrl, onCharacterProfileClick,
                                isImage, isAudio, isSelected, msgKey, selectedMessageKey, msg, chatMessageTextStyle,
                                characterDetail, context,
                            )(this)
                        }
                        // The action panel opens for a selected message, and stays open under the
                        // latest reply whenever it has more than one variant.
                        AnimatedVisibility(visible = isSelected || showReplyVariants) {
                            ChatScreenMessageContent(
                                isUser, isImage, isAudio, showReplyVariants, currentReplyVariant, replyVariants,
                                chatBusy, viewModel, index, isSelected, msg, index == latestReplyIndex, coroutineScope,
                                context, clipboard, selectedMessageKey, pendingInputDraft, snackbarHostState, debugMetadata,
                            )(this)
                        }
                    }
                }
                // The streaming item exists for the whole send. It shows a spinner until the first
                // chunk of text arrives.
                if (isSending) {
                    item(key = "streaming") {
                        val text = streamingReply
                        // Both null and empty text count as "no text yet".
                        if (text.isNullOrEmpty()) {
                            TaiLoadingIndicator(Modifier.size(40.dp))
                        } else {
                            AnimatedVisibility(visible = true) {
                                // The partial reply is drawn as an unsaved model message with key
                                // "streaming". It can never be selected, because isSelected is
                                // fixed at false.
                                ChatMessageRowContent(
                                    false, freshStyle, headerCharacterName, headerAvatarUrl, onCharacterProfileClick,
                                    false, false, false, "streaming", selectedMessageKey,
                                    ChatMessageDto(role = "model", content = text, timestamp = ""),
                                    chatMessageTextStyle, characterDetail, context,
                                )(this)
                            }
                        }
                    }
                }
            }
            // The centered spinner appears only during a load with an empty list; once messages
            // exist, loading shows no spinner here.
            if (isLoading && messages.isEmpty()) {
                TaiLoadingIndicator(Modifier.align(Alignment.Center))
            }
        }
    }

    // Copying the quota to a local lets the null check smart-cast it for the menu call.
    val menuQuota = quota
    if (showActionMenu.value && menuQuota != null) {
        // Image, voice, continue, undo and clear are disabled while chat work runs. Note,
        // snapshots and wallpaper stay enabled. The reply-length control is disabled until
        // settings load and while a save is in progress.
        ChatActionMenu(
            actions = listOf(
                ChatAction(Icons.Default.Image, "Изображение", !chatBusy, { showImageDialog.value = true }, section = ChatActionSection.Scene),
                ChatAction(Icons.Default.RecordVoiceOver, "Озвучить ответ", !chatBusy, viewModel::generateVoice, section = ChatActionSection.Scene),
                ChatAction(Icons.Default.FastForward, "Продолжить ответ", !chatBusy, viewModel::continueReply, section = ChatActionSection.Scene),
                ChatAction(Icons.Default.EditNote, "Заметка", true, { showNote.value = true }, section = ChatActionSection.Context),
                ChatAction(Icons.Default.PhotoLibrary, "Кадры", true, { showSnapshots.value = true }, section = ChatActionSection.Context),
                ChatAction(Icons.Default.Wallpaper, "Обои", true, { showWallpaperEditor.value = true }),
                ChatAction(Icons.AutoMirrored.Filled.Undo, "Отменить последний обмен", !chatBusy, viewModel::undoLast),
                ChatAction(Icons.Default.DeleteSweep, "Очистить историю", !chatBusy, { confirmClear.value = true }, destructive = true),
            ),
            quota = menuQuota,
            responseLength = responseLength,
            responseLengthEnabled = settings != null && !isSavingSettings,
            responseLengthSaving = isSavingSettings,
            responseLengthError = settingsError,
            onResponseLengthChange = settingsViewModel::setResponseLength,
            onDismiss = { showActionMenu.value = false },
        )
    }
    // Each dialog receives the view model directly and closes by clearing its own flag.
    if (showImageDialog.value) ChatImageDialog(viewModel, onDismiss = { showImageDialog.value = false })
    if (showNote.value) ChatNoteDialog(viewModel, onDismiss = { showNote.value = false })
    // The sheet steps aside while a restore waits for its confirmation, and comes back if it is cancelled.
    if (showSnapshots.value && snapshotToRestore.value == null) {
        ChatSnapshotsSheet(viewModel, chatBusy, snapshotToRestore, onDismiss = { showSnapshots.value = false })
    }
    // Confirming closes both the dialog and the snapshots sheet before loading the snapshot.
    // Cancelling clears only the pending snapshot, so the sheet comes back. A blank title is shown
    // with a generic fallback name.
    snapshotToRestore.value?.let { snapshot ->
        AlertDialog(
            onDismissRequest = { snapshotToRestore.value = null },
            title = { LocalizedText("Восстановить кадр?") },
            text = { LocalizedText("Чат вернётся к кадру «${snapshot.title?.takeIf { it.isNotBlank() } ?: "Кадр"}», а сообщения после него пропадут.") },
            confirmButton = {
                TextButton(onClick = {
                    snapshotToRestore.value = null
                    showSnapshots.value = false
                    viewModel.loadSnapshot(snapshot.snapshot_id)
                }) { LocalizedText("Восстановить") }
            },
            dismissButton = { TextButton(onClick = { snapshotToRestore.value = null }) { LocalizedText("Отмена") } },
        )
    }
    // Each change the editor reports bumps the revision, which re-reads the wallpaper and redraws
    // the background.
    if (showWallpaperEditor.value) {
        ChatWallpaperEditor(
            wallpaperStore,
            onDismiss = { showWallpaperEditor.value = false },
            onChanged = { wallpaperRevision.value++ },
        )
    }
    // Clearing happens only after confirmation, and the dialog closes before the call.
    if (confirmClear.value) {
        AlertDialog(
            onDismissRequest = { confirmClear.value = false },
            title = { LocalizedText("Очистить историю?") },
            text = { LocalizedText("Все сообщения этого чата будут удалены.") },
            confirmButton = {
                TextButton(onClick = { confirmClear.value = false; viewModel.clearHistory() }) { LocalizedText("Очистить") }
            },
            dismissButton = { TextButton(onClick = { confirmClear.value = false }) { LocalizedText("Отмена") } },
        )
    }
    // The details dialog stays open while metadata is set, and dismissing it clears that metadata.
    debugMetadata.value?.let { metadata ->
        DebugMetadataDialog(metadata, onDismiss = { debugMetadata.value = null })
    }
    // Dismissing this dialog goes through the view model, which owns the subscription state.
    subscriptionRequired?.let { info ->
        SubscriptionRequiredDialog(info, onOpenChannel = { openExternalUrl(context, it) }, onDismiss = viewModel::dismissSubscriptionRequired)
    }
    // Every way out of this dialog clears the error, and "Подписки" then navigates away. The error
    // text doubles as the dialog body, which is why the snackbar effect skips it.
    if (paidRequestRequired) {
        AlertDialog(
            onDismissRequest = viewModel::clearError,
            title = { LocalizedText("Нужен платный запрос") },
            text = { LocalizedText(error ?: "Дневной баланс и токен-кредиты исчерпаны.") },
            confirmButton = {
                TextButton(onClick = { viewModel.clearError(); onOpenSubscriptions() }) { LocalizedText("Подписки") }
            },
            dismissButton = { TextButton(onClick = viewModel::clearError) { LocalizedText("Закрыть") } },
        )
    }
}

/** A stored message is keyed by its id; one not stored yet by its place and time. */
private fun messageKey(index: Int, msg: ChatMessageDto): String =
    msg.message_id?.let { "message_$it" } ?: "${index}_${msg.role}_${msg.timestamp}_${msg.media_url.orEmpty()}"

/**
 * listOfNotNull drops every optional field that is null, as well as the fallback line when no
 * fallback was used. Provider and model are always listed.
 */
@Composable
private fun DebugMetadataDialog(metadata: ChatDebugMetadataDto, onDismiss: () -> Unit) {
    val lines = listOfNotNull(
        "Провайдер: ${metadata.provider}",
        "Модель: ${metadata.model}",
        metadata.requested_model?.let { "Запрошенная модель: $it" },
        metadata.actual_model?.let { "Ответившая модель: $it" },
        if (metadata.fallback_used) "Использована резервная модель" else null,
        metadata.finish_reason?.let { "Завершение: $it" },
        metadata.prompt_tokens?.let { "Токены запроса: $it" },
        metadata.output_tokens?.let { "Токены ответа: $it" },
        metadata.thought_tokens?.let { "Токены размышлений: $it" },
        metadata.total_tokens?.let { "Всего токенов: $it" },
        metadata.key_fingerprint?.let { "Ключ: $it" },
    )
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { LocalizedText("Детали ответа") },
        text = { Column { lines.forEach { LocalizedText(it, style = MaterialTheme.typography.bodyMedium) } } },
        confirmButton = { TextButton(onClick = onDismiss) { LocalizedText("Закрыть") } },
    )
}

/** A 403 subscription_required: the channels to join (Telegram names open as t.me links) before retrying. */
@Composable
private fun SubscriptionRequiredDialog(info: SubscriptionRequiredInfo, onOpenChannel: (String) -> Unit, onDismiss: () -> Unit) {
    // Taps are passed back to the caller as a URL, and the dialog opens nothing itself.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { LocalizedText("Нужна подписка") },
        text = {
            Column {
                LocalizedText(info.message)
                info.channels.forEach { channel ->
                    val url = if (channel.startsWith("http")) channel else "https://t.me/${channel.removePrefix("@")}"
                    TextButton(onClick = { onOpenChannel(url) }) { LocalizedText(channel) }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { LocalizedText("Готово") } },
    )
}
