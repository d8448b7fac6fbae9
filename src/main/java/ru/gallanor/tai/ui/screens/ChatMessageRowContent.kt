/*
 * Draws one chat message as a full-width row: an optional character avatar, then a Card bubble
 * whose width cap, corner shape and colour come from freshStyle, isUser and the media flags. The
 * message body inside the bubble is drawn by ChatMessageContent, which receives the same flags. A
 * tap on the bubble runs a ToggleMessageSelection built from isSelected, msgKey and
 * selectedMessageKey. selectedMessageKey is a MutableState held outside this class, so the
 * selection it records is shared with whatever else reads it.
 */
package ru.gallanor.tai.ui.screens

import android.content.Context
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import ru.gallanor.tai.data.api.CharacterDetailDto
import ru.gallanor.tai.data.api.ChatMessageDto

internal class ChatMessageRowContent(
    private val isUser: Boolean,
    private val freshStyle: Boolean,
    private val headerCharacterName: String,
    private val headerAvatarUrl: String,
    private val onCharacterProfileClick: () -> Unit,
    private val isImage: Boolean,
    private val isAudio: Boolean,
    private val isSelected: Boolean,
    private val msgKey: String,
    private val selectedMessageKey: androidx.compose.runtime.MutableState<String?>,
    private val msg: ChatMessageDto,
    private val chatMessageTextStyle: TextStyle,
    private val characterDetail: androidx.compose.runtime.State<CharacterDetailDto?>,
    private val context: Context,
) {
    @Composable
    operator fun invoke(
        animatedVisibilityScope: AnimatedVisibilityScope
    ) {
        // User messages are pushed to the end edge and all others to the start edge. Bottom
        // alignment lines the avatar up with the bottom of the bubble rather than its top.
        Row(modifier = Modifier.fillMaxWidth(),
              horizontalArrangement = if (isUser) {
                  Arrangement.End
              } else {
                  Arrangement.Start
              },
              verticalAlignment = Alignment.Bottom) {
            // Only non-user messages in fresh style get an avatar; classic style and user messages
            // show none.
            if (freshStyle && !isUser) {
                CharacterIdentityAvatar(name = headerCharacterName,
                    avatarUrl = headerAvatarUrl,
                    size = 32.dp,
                    modifier = Modifier.padding(start = 0.dp, top = 0.dp, end = 6.dp, bottom = 1.dp),
                    onClick = onCharacterProfileClick
                )
            }
            // Branch order matters: freshStyle is checked first, so a fresh-style image or audio
            // bubble gets 332.dp, not 320.dp. Only classic style separates media (320.dp) from
            // text (280.dp).
            val bubbleMaxWidth = when {
                freshStyle -> 332.dp
                isImage || isAudio -> 320.dp
                else -> 280.dp
            }
            // In fresh style the bottom corner on the sender's side is 5.dp, forming a tail. For
            // example, a user bubble gets bottomEnd 5.dp and bottomStart 20.dp.
            val bubbleShape = if (freshStyle) {
                RoundedCornerShape(
                    topStart = 20.dp,
                    topEnd = 20.dp,
                    bottomStart = if (isUser) 20.dp else 5.dp,
                    bottomEnd = if (isUser) 5.dp else 20.dp
                )
            } else {
                MaterialTheme.shapes.large
            }
            // Tapping the bubble toggles its selection
            val onBubbleClick = remember(isSelected, msgKey) { ToggleMessageSelection(isSelected, msgKey, selectedMessageKey) }
            Card(modifier = Modifier.widthIn(max = bubbleMaxWidth).clickable(onClick = onBubbleClick),
                  shape = bubbleShape,
                  colors = CardDefaults.cardColors(containerColor = when {
                      // Fresh style uses slightly transparent containers (0.9 for user, 0.88 for
                      // others). Classic style uses the opaque primary and secondary containers.
                      freshStyle && isUser -> MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.9f)
                      freshStyle -> MaterialTheme.colorScheme.surfaceContainerHigh.copy(alpha = 0.88f)
                      isUser -> MaterialTheme.colorScheme.primaryContainer
                      else -> MaterialTheme.colorScheme.secondaryContainer
                  })
            ) {
                ChatMessageContent(isImage = isImage,
                    msg = msg,
                    isAudio = isAudio,
                    isUser = isUser,
                    freshStyle = freshStyle,
                    chatMessageTextStyle = chatMessageTextStyle,
                    characterDetail = characterDetail,
                    context = context
                )
            }
        }
    }
}
