/*
 * Draws the control row beneath one chat message: a reply-variant navigator when requested and,
 * only while the message is selected, a set of action buttons. Every input comes through the
 * constructor, and invoke composes the row from those values. Each click handler is an action
 * object cached with remember, so recomposition reuses it until one of its keys changes. The
 * shared MutableState holders for the selected key, the pending draft and the debug metadata are
 * handed to these actions, which is how a click reaches screen state outside this row.
 */
package ru.gallanor.tai.ui.screens

import android.content.Context
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.Clipboard
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import ru.gallanor.tai.data.api.ChatDebugMetadataDto
import ru.gallanor.tai.data.api.ChatMessageDto
import ru.gallanor.tai.ui.viewmodels.ChatViewModel

/**
 * Carries all the row's inputs, so the composable call only needs the animation scope; viewModel,
 * coroutineScope, context and clipboard are not used for layout and are only passed on to the
 * action objects.
 */
internal class ChatScreenMessageContent(
    private val isUser: Boolean,
    private val isImage: Boolean,
    private val isAudio: Boolean,
    private val showReplyVariants: Boolean,
    private val currentReplyVariant: Int,
    private val replyVariants: List<String>,
    private val chatBusy: Boolean,
    private val viewModel: ChatViewModel,
    private val index: Int,
    private val isSelected: Boolean,
    private val msg: ChatMessageDto,
    private val isRepeatableModel: Boolean,
    private val coroutineScope: CoroutineScope,
    private val context: Context,
    private val clipboard: Clipboard,
    private val selectedMessageKey: MutableState<String?>,
    private val pendingInputDraft: MutableState<String?>,
    private val snackbarHostState: SnackbarHostState,
    private val debugMetadata: MutableState<ChatDebugMetadataDto?>,
) {
    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        // The full-width box lets the row be pushed to the end edge for user messages and to the
        // start edge for all others.
        Box(
            Modifier
                .fillMaxWidth(),
            contentAlignment = Alignment.TopStart,
        ) {
            // The two padding calls add up to 4dp top, 2dp bottom and 2dp on each side. Width is
            // capped and the row scrolls horizontally, so a navigator plus several buttons that
            // exceed the cap scroll instead of wrapping, while clip keeps the scrolled content
            // inside the large rounded shape.
            Row(
                modifier = Modifier
                    .align(if (isUser) Alignment.CenterEnd else Alignment.CenterStart)
                    .padding(
                        start = 0.dp,
                        top = 4.dp,
                        end = 0.dp,
                        bottom = 2.dp,
                    )
                    .padding(
                        start = 2.dp,
                        top = 0.dp,
                        end = 2.dp,
                        bottom = 0.dp,
                    )
                    .widthIn(
                        min = 0.dp,
                        max = if (isImage || isAudio) {
                            // Image and audio messages get the wider cap.
                            320.dp
                        } else {
                            // Text messages get the narrower cap.
                            280.dp
                        },
                    )
                    .clip(MaterialTheme.shapes.large)
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (showReplyVariants) {
                    // Derived from the list size, so three stored replies give a total of three.
                    val totalVariants = replyVariants.size
                    // currentReplyVariant is a remember key because the handler captures it;
                    // without that key the cached handler would keep the variant number it was
                    // first built with.
                    val onPreviousVariant = remember(viewModel, index, currentReplyVariant) {
                        SelectPreviousReplyVariant(viewModel, index, currentReplyVariant)
                    }
                    val onNextVariant = remember(viewModel, index, currentReplyVariant) {
                        SelectNextReplyVariant(viewModel, index, currentReplyVariant)
                    }
                    // Navigation is disabled while the chat is busy.
                    ReplyVariantNavigator(
                        currentVariant = currentReplyVariant,
                        totalVariants = totalVariants,
                        enabled = !chatBusy,
                        onPrevious = onPreviousVariant,
                        onNext = onNextVariant,
                    )
                }
                if (isSelected) {
                    // Retry and edit are offered only for user messages that are not images.
                    if (isUser && !isImage) {
                        // selectedMessageKey is captured but is not a remember key, so a different
                        // holder passed in later would not reach the cached action.
                        val repeatMessage = remember(viewModel, index, msg) {
                            RetryMessageAction(viewModel, index, msg, selectedMessageKey)
                        }
                        MessageActionButton(
                            label = "Повторить",
                            enabled = !chatBusy,
                            icon = { Icon(Icons.Default.Refresh, contentDescription = null) },
                            containerColor = MaterialTheme.colorScheme.primaryContainer,
                            contentColor = MaterialTheme.colorScheme.onPrimaryContainer,
                            onClick = repeatMessage,
                        )
                        // pendingInputDraft and selectedMessageKey are likewise captured without
                        // being keys.
                        val editMessage = remember(msg, viewModel, index) {
                            EditMessageAction(msg, viewModel, index, pendingInputDraft, selectedMessageKey)
                        }
                        MessageActionButton(
                            label = "Редакт.",
                            enabled = !chatBusy,
                            icon = { Icon(Icons.Default.Edit, contentDescription = null) },
                            containerColor = MaterialTheme.colorScheme.tertiaryContainer,
                            contentColor = MaterialTheme.colorScheme.onTertiaryContainer,
                            onClick = editMessage,
                        )
                    }
                    // This check does not depend on isUser, so this button can appear next to the
                    // retry button.
                    if (isRepeatableModel) {
                        val regenerateMessage =
                            remember(viewModel) {
                                RepeatLastReplyAction(viewModel, selectedMessageKey)
                            }
                        MessageActionButton(
                            label = "Повторить",
                            enabled = !chatBusy,
                            icon = { Icon(Icons.Default.Refresh, contentDescription = null) },
                            containerColor = MaterialTheme.colorScheme.primaryContainer,
                            contentColor = MaterialTheme.colorScheme.onPrimaryContainer,
                            onClick = regenerateMessage,
                        )
                    }
                    // snackbarHostState and selectedMessageKey are captured but are not keys.
                    val copyMessageText = remember(coroutineScope, isImage, msg, context, clipboard) {
                        CopyMessageAction(
                            coroutineScope,
                            isImage,
                            msg,
                            context,
                            snackbarHostState,
                            clipboard,
                            selectedMessageKey,
                        )
                    }
                    // Copy is not given chatBusy, unlike the other buttons in this row.
                    MessageActionButton(
                        label = "Копировать",
                        icon = { Icon(Icons.Default.ContentCopy, contentDescription = null) },
                        containerColor = MaterialTheme.colorScheme.secondaryContainer,
                        contentColor = MaterialTheme.colorScheme.onSecondaryContainer,
                        onClick = copyMessageText,
                    )
                    // The debug button is shown only when the message carries debug_metadata, and
                    // its handler is rebuilt whenever that metadata object changes.
                    msg.debug_metadata?.let { metadata ->
                        val showMetadata = remember(metadata) {
                            ShowDebugMetadataAction(metadata, selectedMessageKey, debugMetadata)
                        }
                        DebugMetadataActionButton(onClick = showMetadata)
                    }
                }
            }
        }
    }
}
