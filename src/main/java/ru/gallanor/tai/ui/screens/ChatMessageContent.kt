/*
 * Renders the body of one chat message inside a column, picking exactly one layout: an image with
 * a caption, an audio player, plain user text, or HTML-rendered text for any other message. Media
 * URLs are resolved through absoluteMediaUrl before use. Fresh style changes colors and padding,
 * and it adds a time label below whichever body was drawn.
 */
package ru.gallanor.tai.ui.screens

import android.content.Context

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

import coil.compose.AsyncImage
import coil.request.CachePolicy
import coil.request.ImageRequest

import ru.gallanor.tai.data.api.CharacterDetailDto
import ru.gallanor.tai.data.api.ChatMessageDto
import ru.gallanor.tai.data.api.RetrofitClient
import ru.gallanor.tai.ui.localization.LocalizedText
import ru.gallanor.tai.util.decodeHtmlEntities

/**
 * The flags are tested in order: image, then audio, then user. A message flagged as both image and
 * audio therefore renders as an image. The ColumnScope receiver lets the time label use
 * align(Alignment.End).
 */
@Composable
internal fun ColumnScope.ChatMessageContent(
    isImage: Boolean,
    msg: ChatMessageDto,
    isAudio: Boolean,
    isUser: Boolean,
    freshStyle: Boolean,
    chatMessageTextStyle: TextStyle,
    characterDetail: State<CharacterDetailDto?>,
    context: Context
) {
    if (isImage) {
        // Blank content is replaced by a fixed caption prefix followed by the character name. The
        // name part is empty while characterDetail still holds null.
        val text = msg.content.ifBlank {
            val postTitle = characterDetail.value?.name ?: ""
            "Иллюстрация к посту $postTitle"
        }
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            val requestBuilder = ImageRequest.Builder(context)
                .data(absoluteMediaUrl(msg.media_url))
            // Each header pair that mediaHeaders returns for the same resolved URL is added to the
            // image request.
            for ((name, value) in RetrofitClient.mediaHeaders(absoluteMediaUrl(msg.media_url))) {
                requestBuilder.addHeader(name, value)
            }
            // Memory and disk caching are both disabled, so the image is fetched again every time
            // the request runs. The fixed 16:9 box with Crop cuts off the edges of images with
            // other proportions.
            AsyncImage(
                model = requestBuilder
                    .memoryCachePolicy(CachePolicy.DISABLED)
                    .diskCachePolicy(CachePolicy.DISABLED)
                    .build(),
                contentDescription = text,
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(16f / 9f),
                contentScale = ContentScale.Crop
            )
            LocalizedText(
                text,
                Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                if (freshStyle) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSecondaryContainer,
                style = MaterialTheme.typography.bodySmall
            )
        }
    } else if (isAudio) {
        // A null resolved URL becomes an empty string for AudioMessage.
        AudioMessage(absoluteMediaUrl(msg.media_url).orEmpty(), msg.content)
    } else if (isUser) {
        // User text only has its HTML entities decoded and is shown as plain text. Other messages
        // go through HtmlText. Padding is 12/8 dp in fresh style and 14/10 dp otherwise.
        LocalizedText(
            AnnotatedString(decodeHtmlEntities(msg.content)),
            Modifier.padding(
                horizontal = if (freshStyle) 12.dp else 14.dp,
                vertical = if (freshStyle) 8.dp else 10.dp
            ),
            color = MaterialTheme.colorScheme.onPrimaryContainer,
            style = chatMessageTextStyle
        )
    } else {
        HtmlText(
            html = msg.content,
            modifier = Modifier.padding(
                horizontal = if (freshStyle) 12.dp else 14.dp,
                vertical = if (freshStyle) 8.dp else 10.dp
            ),
            style = chatMessageTextStyle.copy(
                color = if (freshStyle) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSecondaryContainer
            )
        )
    }
    if (freshStyle) {
        // No label is drawn when formatFreshChatTime returns null for the timestamp.
        formatFreshChatTime(msg.timestamp)?.let { timeLabel ->
            LocalizedText(
                timeLabel,
                Modifier
                    .align(Alignment.End)
                    .padding(start = 12.dp, top = 0.dp, end = 10.dp, bottom = 6.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}
