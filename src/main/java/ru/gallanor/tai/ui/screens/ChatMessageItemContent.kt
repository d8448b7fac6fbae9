/*
 * Draws one row of a lazy chat list: a bubble chosen by the message's role and type, and an
 * animated action bar below it. The class holds shared state handles from the caller (message
 * list, sending flag, selected key, input draft, debug metadata), and invoke reads the message at
 * the given index from items. Tapping a bubble writes its computed key into the shared selected
 * key. Only the row whose key matches that value shows its selection actions, since one key is
 * held at a time. Each action calls ChatViewModel with the same row index, and most then clear the
 * selection; clipboard and snackbar work runs in the supplied coroutine scope.
 */
package ru.gallanor.tai.ui.screens

import android.app.Activity

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.Clipboard
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import ru.gallanor.tai.data.api.ChatMessageDto
import ru.gallanor.tai.ui.viewmodels.ChatViewModel

/**
 * Элемент списка сообщений чата: пузырь сообщения и панель действий под ним.
 */
class ChatMessageItemContent(
    private val items: List<ChatMessageDto>,
    private val messagesDelegate: androidx.compose.runtime.State<List<ChatMessageDto>>,
    private val isSendingDelegate: androidx.compose.runtime.State<Boolean>,
    private val selectedMessageKeyDelegate: androidx.compose.runtime.MutableState<String?>,
    private val freshStyle: Boolean,
    private val headerCharacterName: String,
    private val headerAvatarUrl: String?,
    private val onCharacterProfileClick: () -> Unit,
    private val chatMessageTextStyle: TextStyle,
    private val characterDetailDelegate: androidx.compose.runtime.State<*>,
    private val context: android.content.Context,
    private val chatBusy: Boolean,
    private val viewModel: ChatViewModel,
    private val coroutineScope: CoroutineScope,
    private val clipboard: Clipboard,
    private val pendingInputDraftDelegate: androidx.compose.runtime.MutableState<String>,
    private val snackbarHostState: SnackbarHostState,
    private val debugMetadataDelegate: androidx.compose.runtime.MutableState<ChatMessageDto?>,
) {
    /**
     * Composes the row for items[index]. The index must be valid for items, because it is read
     * directly and is also the position every view-model action receives.
     */
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
            // Reading these delegated states during composition subscribes the row to them. A
            // change in the message list, the sending flag or the selection recomposes it, and
            // assigning selectedMessageKey writes back into the shared MutableState.
            val messages by messagesDelegate
            val isSending by isSendingDelegate
            var selectedMessageKey by selectedMessageKeyDelegate
            val msg = items[index]
            // A null message_type is treated as "text", so untyped messages use the text bubble
            // and the text-only actions.
            val mt = msg.message_type ?: "text"
            // A media type counts only with a non-blank media_url. For example, a model message of
            // type "image" with an empty url is not isImage and falls through to FancyChatBubble
            // with its content.
            val isImage = mt == "image" && !msg.media_url.isNullOrBlank()
            val isAudio = mt == "audio" && !msg.media_url.isNullOrBlank()
            // Only user text gets the plain right-aligned bubble. User image or audio messages
            // take the same media branches, start alignment and non-user action set as model
            // messages.
            val showPlainUserBubble =
                msg.role == "user" && !isImage && !isAudio
            // Последний текстовый ответ модели (кроме локального приветствия)
            val isLatestModelReply =
                msg.role == "model" &&
                    mt == "text" &&
                    msg.timestamp != "__local_greeting__" &&
                    index ==
                    messages.indexOfLast { it.role == "model" && (it.message_type ?: "text") == "text" }
            // A null reply_variants list counts as empty, so such a message never passes the size
            // > 1 check below.
            val replyVariants = msg.reply_variants.orEmpty()
            // Variant arrows need the latest reply with at least two variants. That result and the
            // sending flag are both passed to shouldShowReplyVariants, which makes the final
            // decision.
            val showReplyVariants =
                shouldShowReplyVariants(
                    isLatestModelReply && replyVariants.size > 1,
                    isSending,
                )
            // A null or out-of-range stored variant index falls back to 0. For example,
            // reply_variant_index 5 with 3 variants shows "1/3" and moves from the first variant.
            val selectedVariantIndex =
                msg.reply_variant_index
                    ?.takeIf { it in replyVariants.indices }
                    ?: 0
            // A server message_id gives a stable key. Without one, the key includes the list
            // index, so inserting or removing earlier rows changes it and a selection made before
            // that no longer matches.
            val messageKey =
                msg.message_id?.let { "message_$it" } ?: "${index}_${msg.role}_${msg.timestamp}_${msg.media_url.orEmpty()}"
            val isMessageSelected = selectedMessageKey == messageKey
            // User text bubbles hug the right edge; everything else, including the action bar,
            // aligns left.
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment =
                    if (showPlainUserBubble) {
                        Alignment.End
                    } else {
                        Alignment.Start
                    },
            ) {
                // visible is always true, so only the enter transition runs, when the row first
                // enters composition. The slide starts a third of the bubble's height below: a
                // 300px bubble starts 100px lower and springs up while fading in.
                AnimatedVisibility(
                    visible = true,
                    enter = slideInVertically(spring(Spring.DampingRatioMediumBouncy, 400f)) { it / 3 } + fadeIn(),
                ) {
                        // ── Сам пузырь ─────────────────────────────────
                        val bubbleModifier =
                            Modifier.combinedClickable(
                                onClick = {
                                    selectedMessageKey =
                                        if (isMessageSelected) null else messageKey
                                },
                                onLongClick = {
                                    selectedMessageKey = messageKey
                                }
                            )
                        // bubbleModifier, built just above, goes on whichever bubble is drawn. A
                        // tap toggles this row's key in or out of the selection, while a long
                        // press always selects and never clears. The constraints here give
                        // maxWidth for the width cap.
                        BoxWithConstraints {
                        // Bubbles are capped at 85% of the available width, e.g. 340dp of a 400dp
                        // row. The horizontal padding constant depends on whether this is a user
                        // text bubble.
                        Box(
                            modifier =
                                Modifier
                                    .widthIn(max = maxWidth * 0.85f)
                                    .padding(
                                        horizontal =
                                            if (showPlainUserBubble) {
                                                SiberianConstants.ChatPaddingUserHorizontal
                                            } else {
                                                SiberianConstants.ChatPaddingModelHorizontal
                                            },
                                    ),
                        ) {
                            // The user branch draws text directly; the else branch picks by media
                            // type.
                            if (showPlainUserBubble) {
                                // The user bubble is tinted with the theme's primary colour at 20%
                                // alpha, with fixed 15sp text in the shared chat text style.
                                Surface(
                                    modifier = bubbleModifier,
                                    shape = SiberianTheme.shapes.bubbleUser,
                                    color =
                                        SiberianTheme.colorScheme.primary
                                            .copy(alpha = 0.2f),
                                    tonalElevation = 1.dp,
                                ) {
                                    Box(
                                        modifier =
                                            Modifier.padding(12.dp),
                                    ) {
                                        Text(
                                            text = msg.content,
                                            color = SiberianTheme.colorScheme.onSurface,
                                            fontSize = 15.sp,
                                            style = chatMessageTextStyle,
                                        )
                                    }
                                }
                            } else {
                                // At most one of isImage and isAudio can be true, since they
                                // require different types. The else case covers model text and any
                                // media message whose url is missing.
                                when {
                                    isImage -> {
                                            // bubbleModifier is applied before the 4dp vertical
                                            // padding, so the gap around the card is still part of
                                            // the tappable area.
                                            Surface(
                                                modifier =
                                                    Modifier
                                                        .fillMaxWidth()
                                                        .then(bubbleModifier)
                                                        .padding(vertical = 4.dp),
                                                shape = SiberianTheme.shapes.bubbleUser,
                                                color = SiberianTheme.colorScheme.panelGlass,
                                                tonalElevation = 1.dp,
                                            ) {
                                                Column(
                                                    modifier = Modifier.padding(12.dp),
                                                    verticalArrangement = Arrangement.spacedBy(8.dp),
                                                ) {
                                                    // The non-null assertion holds because isImage
                                                    // already required a non-blank media_url. The stored
                                                    // value is passed through getFullUrl before it is
                                                    // loaded.
                                                    val fullUrl =
                                                        getFullUrl(msg.media_url!!)
                                                    // Coil loads the image asynchronously with a
                                                    // crossfade. FillWidth scales it to the card's width
                                                    // and lets the height follow the image's aspect
                                                    // ratio.
                                                    AsyncImage(
                                                        model =
                                                            coil.request.ImageRequest
                                                                .Builder(context)
                                                                .data(fullUrl)
                                                                .crossfade(true)
                                                                .build(),
                                                        contentDescription =
                                                            "Сгенерированное изображение",
                                                        modifier =
                                                            Modifier
                                                                .fillMaxWidth(),
                                                        contentScale = ContentScale.FillWidth,
                                                    )
                                                    // A caption is shown only when content has
                                                    // non-whitespace text, smaller and dimmer than
                                                    // normal message text.
                                                    if (msg.content.isNotBlank()) {
                                                        Text(
                                                            text = msg.content,
                                                            color =
                                                                SiberianTheme.colorScheme.onSurface
                                                                    .copy(alpha = 0.8f),
                                                            fontSize = 13.sp,
                                                            style = chatMessageTextStyle,
                                                        )
                                                    }
                                                }
                                            }
                                        }
                                    isAudio -> {
                                            // As with images, the assertion relies on isAudio
                                            // having checked that media_url is non-blank.
                                            val fullAudioUrl =
                                                getFullUrl(msg.media_url!!)
                                            Surface(
                                                modifier =
                                                    Modifier
                                                        .fillMaxWidth()
                                                        .then(bubbleModifier)
                                                        .padding(vertical = 4.dp),
                                                shape = SiberianTheme.shapes.bubbleUser,
                                                color = SiberianTheme.colorScheme.panelGlass,
                                                tonalElevation = 1.dp,
                                            ) {
                                                Column(
                                                    modifier = Modifier.padding(12.dp),
                                                    verticalArrangement = Arrangement.spacedBy(8.dp)
                                                ) {
                                                    // voice_duration_sec is converted to Float; when the
                                                    // message has none, null is passed through to the
                                                    // player.
                                                    ChatAudioPlayer(
                                                        audioUrl = fullAudioUrl,
                                                        durationSec =
                                                            msg.voice_duration_sec?.toFloat(),
                                                        modifier = Modifier.fillMaxWidth()
                                                    )
                                                }
                                            }
                                        }
                                    else -> {
                                            // The same call renders model text and media messages
                                            // without a url, with role passed through. The header
                                            // character's name and avatar are supplied, and
                                            // clicking the character invokes
                                            // onCharacterProfileClick.
                                            xyz.meonforked.siberian.ui.chat.FancyChatBubble(
                                                content = msg.content,
                                                role = msg.role,
                                                freshStyle = freshStyle,
                                                characterName = headerCharacterName,
                                                chatMessageTextStyle = chatMessageTextStyle,
                                                characterAvatarUrl = headerAvatarUrl,
                                                onCharacterClick = onCharacterProfileClick,
                                                modifier = bubbleModifier,
                                            )
                                        }
                                }
                            }
                        }
                        }
                }

                // The bar shows when this row is selected or when variant arrows apply. The latest
                // reply with several variants therefore keeps its arrows visible without being
                // selected, and its other buttons appear only after selection.
                AnimatedVisibility(
                    visible = isMessageSelected || showReplyVariants,
                    modifier = Modifier.fillMaxWidth(),
                    enter = expandVertically() + fadeIn(),
                    exit = shrinkVertically() + fadeOut(),
                ) {
                    // Same fallback as mt: a null type is "text".
                    val messageType = msg.message_type ?: "text"
                    // Horizontal scroll keeps wide bars usable. A selected model text reply with
                    // request metadata has eight 36dp buttons plus seven 4dp gaps, 316dp before
                    // any variant arrows.
                    Row(
                        modifier =
                            Modifier
                                .fillMaxWidth()
                                .horizontalScroll(rememberScrollState())
                                .padding(top = 2.dp, start = 12.dp, end = 12.dp),
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The arrows step through variants by index. Left is disabled at the first
                        // variant and right at the last, and both are disabled while chatBusy.
                        if (showReplyVariants) {
                            // The enabled check keeps the requested variant at 0 or above when
                            // this is clicked.
                            androidx.compose.material3.IconButton(
                                onClick = {
                                    viewModel.selectReplyVariant(index, selectedVariantIndex - 1)
                                },
                                enabled = selectedVariantIndex > 0 && !chatBusy,
                                modifier = Modifier.size(36.dp),
                            ) {
                                Icon(
                                    imageVector = Icons.AutoMirrored.Filled.KeyboardArrowLeft,
                                    contentDescription = "Предыдущий ответ",
                                    modifier = Modifier.size(18.dp),
                                    tint = SiberianTheme.colorScheme.textSecondary,
                                )
                            }
                            // The counter is 1-based: stored index 1 of 3 variants reads "2/3".
                            Text(
                                text = "${selectedVariantIndex + 1}/${replyVariants.size}",
                                fontSize = 11.sp,
                                color = SiberianTheme.colorScheme.textSecondary,
                                modifier = Modifier.padding(horizontal = 2.dp),
                            )
                            // The enabled check keeps the requested variant at lastIndex or below.
                            androidx.compose.material3.IconButton(
                                onClick = {
                                    viewModel.selectReplyVariant(index, selectedVariantIndex + 1)
                                },
                                enabled = selectedVariantIndex < replyVariants.lastIndex && !chatBusy,
                                modifier = Modifier.size(36.dp),
                            ) {
                                Icon(
                                    imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                                    contentDescription = "Следующий ответ",
                                    modifier = Modifier.size(18.dp),
                                    tint = SiberianTheme.colorScheme.textSecondary,
                                )
                            }
                        }
                        // The actions below depend on selection; user text rows get their own set,
                        // and every other row gets the set in the else branch.
                        if (isMessageSelected) {
                            if (showPlainUserBubble) {
                                // Resend passes the row index and a phone context built from the
                                // current Context. The selection is left as it is.
                                androidx.compose.material3.IconButton(
                                    onClick = {
                                        viewModel.resendUserMessage(index, phoneContext = MobilePhoneContext.from(context))
                                    },
                                    modifier = Modifier.size(36.dp),
                                ) {
                                    Icon(
                                        imageVector = Icons.Default.Refresh,
                                        contentDescription = "Отправить ещё раз",
                                        modifier = Modifier.size(18.dp),
                                        tint = SiberianTheme.colorScheme.textSecondary,
                                    )
                                }
                                // Edit does not change the message in this handler; it fills the
                                // pending input draft with the text, clears the selection and
                                // calls loadUserHistory. The clipboard write and the snackbar each
                                // run in their own launched coroutine, so the click handler does
                                // not wait for either.
                                androidx.compose.material3.IconButton(
                                    onClick = {
                                        coroutineScope.launch {
                                            // setClipEntry is a suspend call, which is why it runs
                                            // inside launch.
                                            clipboard.setClipEntry(msg.content.toMobileClipboardEntry())
                                        }
                                        pendingInputDraftDelegate.value = msg.content
                                        selectedMessageKey = null
                                        viewModel.loadUserHistory()
                                        coroutineScope.launch {
                                            snackbarHostState.showSnackbar(
                                                "Текст скопирован и подставлен в поле ввода.",
                                            )
                                        }
                                    },
                                    modifier = Modifier.size(36.dp),
                                ) {
                                    Icon(
                                        imageVector = Icons.Default.Edit,
                                        contentDescription = "Редактировать",
                                        modifier = Modifier.size(18.dp),
                                        tint = SiberianTheme.colorScheme.textSecondary,
                                    )
                                }
                                // User-message delete asks the view model to also remove the
                                // reply, then clears the selection and calls loadUserHistory, in
                                // that order.
                                androidx.compose.material3.IconButton(
                                    onClick = {
                                        viewModel.deleteMessage(
                                            index = index,
                                            alsoRemoveReply = true,
                                        )
                                        selectedMessageKey = null
                                        viewModel.loadUserHistory()
                                    },
                                    modifier = Modifier.size(36.dp),
                                ) {
                                    Icon(
                                        imageVector = Icons.Default.Delete,
                                        contentDescription = "Удалить",
                                        modifier = Modifier.size(18.dp),
                                        tint = SiberianTheme.colorScheme.textSecondary,
                                    )
                                }
                            } else {
                                // This branch also serves user image and audio rows. Refresh on an
                                // image with a url asks editImageAsCharacter only when the context
                                // is an Activity; otherwise nothing is called, though the
                                // selection still clears. Text calls regenerateReply. For audio,
                                // or an image type with no url, the click does nothing and the row
                                // stays selected.
                                androidx.compose.material3.IconButton(
                                    onClick = {
                                        if (isImage && !msg.media_url.isNullOrBlank()) {
                                            (context as? Activity)?.let { activity ->
                                                viewModel.editImageAsCharacter(
                                                    imageUrl = msg.media_url!!,
                                                    caption = msg.content,
                                                    activity = activity,
                                                    phoneContext = MobilePhoneContext.from(context),
                                                )
                                            }
                                            selectedMessageKey = null
                                        } else if (messageType == "text") {
                                            viewModel.regenerateReply(index, phoneContext = MobilePhoneContext.from(context))
                                            selectedMessageKey = null
                                        }
                                    },
                                    modifier = Modifier.size(36.dp),
                                ) {
                                    // The refresh button's description differs for image rows,
                                    // matching the two actions the click handler can take.
                                    Icon(
                                        imageVector = Icons.Default.Refresh,
                                        contentDescription = if (isImage) "Ещё" else "Ещё раз",
                                        modifier = Modifier.size(18.dp),
                                        tint = SiberianTheme.colorScheme.textSecondary,
                                    )
                                }
                                // Continue is offered for text messages except the local greeting,
                                // identified by its timestamp marker.
                                if (messageType == "text" && msg.timestamp != "__local_greeting__") {
                                    androidx.compose.material3.IconButton(
                                        onClick = {
                                            viewModel.continueReply(index, phoneContext = MobilePhoneContext.from(context))
                                            selectedMessageKey = null
                                        },
                                        modifier = Modifier.size(36.dp),
                                    ) {
                                        Icon(
                                            imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                                            contentDescription = "Продолжить",
                                            modifier = Modifier.size(18.dp),
                                            tint = SiberianTheme.colorScheme.textSecondary,
                                        )
                                    }
                                }
                                // Metadata buttons appear when a request metadata object exists,
                                // or for an "image"-typed message with generation details. The
                                // type check uses messageType, so it does not depend on media_url
                                // being present.
                                val imageDetails = msg.image_generation_details
                                if ((msg.llm_request_metadata != null) ||
                                    (messageType == "image" && imageDetails != null)
                                ) {
                                    // Info stores this whole message in the shared debug-metadata
                                    // state for the caller to act on. The selection is not
                                    // cleared.
                                    androidx.compose.material3.IconButton(
                                        onClick = { debugMetadataDelegate.value = msg },
                                        modifier = Modifier.size(36.dp),
                                    ) {
                                        Icon(
                                            imageVector = Icons.Default.Info,
                                            contentDescription =
                                                if (messageType == "image") {
                                                    "Метаданные изображения"
                                                } else {
                                                    "Метаданные запроса в модель"
                                                },
                                            modifier = Modifier.size(18.dp),
                                            tint = SiberianTheme.colorScheme.textSecondary,
                                        )
                                    }
                                    // Unlike the text copy, this writes through the native Android
                                    // clipboard synchronously, with text from
                                    // buildChatMessageDebugMetadataText. Only the snackbar is
                                    // launched, and the selection stays.
                                    androidx.compose.material3.IconButton(
                                        onClick = {
                                            clipboard.nativeClipboard.setPrimaryClip(
                                                android.content.ClipData.newPlainText(
                                                    "llm_request_metadata",
                                                    buildChatMessageDebugMetadataText(msg),
                                                ),
                                            )
                                            coroutineScope.launch {
                                                snackbarHostState.showSnackbar(
                                                    "Метаданные скопированы в буфер обмена.",
                                                )
                                            }
                                        },
                                        modifier = Modifier.size(36.dp),
                                    ) {
                                        Icon(
                                            imageVector = Icons.Default.ContentCopy,
                                            contentDescription =
                                                if (messageType == "image") {
                                                    "Копировать метаданные изображения"
                                                } else {
                                                    "Копировать метаданные запроса"
                                                },
                                            modifier = Modifier.size(18.dp),
                                            tint = SiberianTheme.colorScheme.textSecondary,
                                        )
                                    }
                                }
                                // Delete for non-user rows passes true as the second argument.
                                // Unlike the user-message delete, it does not call
                                // loadUserHistory.
                                androidx.compose.material3.IconButton(
                                    onClick = {
                                        viewModel.deleteMessage(index, true)
                                        selectedMessageKey = null
                                    },
                                    modifier = Modifier.size(36.dp),
                                ) {
                                    Icon(
                                        imageVector = Icons.Default.Delete,
                                        contentDescription = "Удалить",
                                        modifier = Modifier.size(18.dp),
                                        tint = SiberianTheme.colorScheme.textSecondary,
                                    )
                                }
                                // Voice and image generation are offered only for text messages;
                                // both pass the row index and the Context, then clear the
                                // selection.
                                if (messageType == "text") {
                                    androidx.compose.material3.IconButton(
                                        onClick = {
                                            viewModel.generateAudio(index, context)
                                            selectedMessageKey = null
                                        },
                                        modifier = Modifier.size(36.dp),
                                    ) {
                                        Icon(
                                            imageVector =
                                                androidx.compose.material.icons.Icons.AutoMirrored.Filled
                                                    .VolumeUp,
                                            contentDescription = "Голос",
                                            modifier = Modifier.size(18.dp),
                                            tint = SiberianTheme.colorScheme.textSecondary,
                                        )
                                    }
                                    androidx.compose.material3.IconButton(
                                        onClick = {
                                            viewModel.generateImageForMessage(index, context)
                                            selectedMessageKey = null
                                        },
                                        modifier = Modifier.size(36.dp),
                                    ) {
                                        Icon(
                                            imageVector = Icons.Default.Info,
                                            contentDescription = "Создать изображение",
                                            modifier = Modifier.size(18.dp),
                                            tint = SiberianTheme.colorScheme.textSecondary,
                                        )
                                    }
                                }
                                // Copy for non-user rows runs entirely in one coroutine. The toast
                                // and the selection clearing happen only after setClipEntry
                                // returns, and neither happens if that call throws.
                                androidx.compose.material3.IconButton(
                                    onClick = {
                                        coroutineScope.launch {
                                            clipboard.setClipEntry(msg.content.toMobileClipboardEntry())
                                            android.widget.Toast
                                                .makeText(
                                                    context,
                                                    "Текст скопирован",
                                                    android.widget.Toast.LENGTH_SHORT,
                                                ).show()
                                            selectedMessageKey = null
                                        }
                                    },
                                    modifier = Modifier.size(36.dp),
                                ) {
                                    Icon(
                                        imageVector = Icons.Default.ContentCopy,
                                        contentDescription = "Копировать",
                                        modifier = Modifier.size(18.dp),
                                        tint = SiberianTheme.colorScheme.textSecondary,
                                    )
                                }
                            }
                        }
                    }
                }
            }
    }
}
