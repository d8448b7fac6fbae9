/*
 * Building blocks for the chat screen's messages: an avatar, a reply-variant switcher, compact
 * action buttons, helpers for media URLs and times, and a voice-message player. The composables
 * take their values and callbacks from the caller and hold no state between them. The exception is
 * AudioMessage, which keeps one MediaPlayer and three flags per URL. A tap moves that player from
 * unprepared through preparing into playing, and then back and forth between playing and paused.
 */
package ru.gallanor.tai.ui.screens

import android.media.MediaPlayer
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import ru.gallanor.tai.data.api.RetrofitClient
import ru.gallanor.tai.ui.components.resolveDrawerAvatarUrl
import ru.gallanor.tai.ui.localization.LocalizedText
import ru.gallanor.tai.ui.localization.tr

/** The character's round avatar: its picture when there is one, else the first letter of its name. */
@Composable
internal fun CharacterIdentityAvatar(
    name: String,
    avatarUrl: String,
    size: Dp,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // Clipping to a circle before the background and click keeps both the fill and the ripple
    // round.
    Box(
        modifier
            .size(size)
            .clip(CircleShape)
            .background(MaterialTheme.colorScheme.secondaryContainer)
            .clickable(onClickLabel = tr("Профиль персонажа"), onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The letter is drawn first and the image is laid over it at full size, so the letter
        // shows until a picture draws on top. A blank name falls back to "T". The letter scales
        // with the avatar: at 36dp it is 36 × 0.42 = 15.12sp.
        LocalizedText(
            name.trim().firstOrNull()?.uppercase() ?: "T",
            color = MaterialTheme.colorScheme.onSecondaryContainer,
            fontSize = (size.value * 0.42f).sp,
            fontWeight = FontWeight.Bold,
        )
        // A blank URL adds no image at all, so only the letter remains.
        if (avatarUrl.isNotBlank()) {
            AsyncImage(avatarUrl, null, Modifier.matchParentSize(), contentScale = ContentScale.Crop)
        }
    }
}

/** "‹ 2/3 ›" under the latest reply: steps through the variants that repeating it made. */
@Composable
internal fun ReplyVariantNavigator(
    currentVariant: Int,
    totalVariants: Int,
    enabled: Boolean,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
) {
    // currentVariant is zero-based and totalVariants is a count, so the arrows are bounded by 0
    // and totalVariants − 1.
    Row(
        Modifier.clip(MaterialTheme.shapes.large).background(MaterialTheme.colorScheme.surfaceContainerHigh),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // "Previous" works only above the first variant. For example, with variant 0 of 3 the
        // label reads "1/3" and only the right arrow is live.
        IconButton(onClick = onPrevious, enabled = enabled && currentVariant > 0, modifier = Modifier.size(36.dp)) {
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = tr("Предыдущий вариант"))
        }
        // The index is shown one-based, so index 1 of 3 reads "2/3".
        LocalizedText("${currentVariant + 1}/$totalVariants", style = MaterialTheme.typography.labelLarge)
        // "Next" stops at the last variant. At index 2 of 3 only the left arrow stays enabled.
        IconButton(onClick = onNext, enabled = enabled && currentVariant < totalVariants - 1, modifier = Modifier.size(36.dp)) {
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = tr("Следующий вариант"))
        }
    }
}

/** A small tonal button of a selected message's action row. */
@Composable
internal fun MessageActionButton(
    label: String,
    icon: @Composable () -> Unit,
    containerColor: Color,
    contentColor: Color,
    onClick: () -> Unit,
    enabled: Boolean = true,
) {
    FilledTonalButton(
        onClick = onClick,
        enabled = enabled,
        modifier = Modifier.height(36.dp),
        colors = ButtonDefaults.filledTonalButtonColors(containerColor = containerColor, contentColor = contentColor),
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp),
    ) {
        // The icon is boxed to a fixed 18dp, so buttons with different icons keep the same height
        // and spacing.
        Box(Modifier.size(18.dp)) { icon() }
        Spacer(Modifier.width(6.dp))
        LocalizedText(label, maxLines = 1, style = MaterialTheme.typography.labelLarge)
    }
}

/**
 * A preset MessageActionButton in the neutral highest-surface colors with an info icon. It has no
 * enabled parameter, so it is always enabled, and only the click comes from the caller.
 */
@Composable
internal fun DebugMetadataActionButton(onClick: () -> Unit) {
    MessageActionButton(
        label = "Детали",
        icon = { Icon(Icons.Default.Info, contentDescription = null) },
        containerColor = MaterialTheme.colorScheme.surfaceContainerHighest,
        contentColor = MaterialTheme.colorScheme.onSurface,
        onClick = onClick,
    )
}

/** A media path of the server ("/media/…") made absolute against the API's base URL; full URLs stay. */
internal fun absoluteMediaUrl(url: String?): String? = resolveDrawerAvatarUrl(url)

/** "HH:mm" of an ISO timestamp in the device's zone; null for anything else (e.g. the local greeting). */
internal fun formatFreshChatTime(timestamp: String): String? =
    runCatching { Instant.parse(timestamp) }.getOrNull()
        ?.let { DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.systemDefault()).format(it) }

/** A voice message: play / pause with the media headers of the app's generated files, and its text. */
@Composable
internal fun AudioMessage(url: String, content: String) {
    val context = LocalContext.current
    // The player and all three flags are keyed on the URL. A new URL gets a fresh MediaPlayer in
    // the unprepared state, and the effect below, keyed on that player, restarts with it.
    val player = remember(url) { MediaPlayer() }
    var prepared by remember(url) { mutableStateOf(false) }
    var preparing by remember(url) { mutableStateOf(false) }
    var playing by remember(url) { mutableStateOf(false) }
    DisposableEffect(player) { AudioPlayerDisposable(this, player) }
    Row(
        Modifier.padding(horizontal = 8.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The button is disabled while preparing, so a second tap cannot call setDataSource again
        // during prepareAsync. A blank URL is never playable.
        IconButton(
            enabled = !preparing && url.isNotBlank(),
            onClick = {
                when {
                    // The order matters: a playing track pauses and a prepared one resumes. Only
                    // an unprepared player reaches the set-up branch.
                    playing -> player.pause().also { playing = false }
                    prepared -> player.start().also { playing = true }
                    else -> runCatching {
                        // The source is opened with the headers RetrofitClient supplies for this
                        // URL, so the request carries the same headers as the app's other media
                        // requests.
                        player.setDataSource(context, Uri.parse(url), RetrofitClient.mediaHeaders(url))
                        // Preparation is asynchronous. This listener is the point where the flags
                        // flip to prepared and playing and playback actually starts.
                        player.setOnPreparedListener {
                            preparing = false
                            prepared = true
                            playing = true
                            it.start()
                        }
                        // Completion clears only playing. prepared stays true, so the next tap
                        // calls start() again instead of preparing a second time.
                        player.setOnCompletionListener { playing = false }
                        // After an error the player is reset to idle and every flag is cleared, so
                        // the next tap runs the set-up branch from scratch. Returning true marks
                        // the error as handled, so MediaPlayer does not also fire the completion
                        // listener.
                        player.setOnErrorListener { mp, _, _ ->
                            mp.reset()
                            preparing = false
                            prepared = false
                            playing = false
                            true
                        }
                        // The flag is raised before prepareAsync, so the button is already
                        // disabled if preparation is slow.
                        preparing = true
                        player.prepareAsync()
                    }.onFailure {
                        // If any set-up call throws, the player goes back to idle and preparing is
                        // cleared, so a later tap can try setDataSource again.
                        player.reset()
                        preparing = false
                    }
                }
            },
        ) {
            Icon(
                if (playing) Icons.Default.Pause else Icons.Default.PlayArrow,
                contentDescription = tr(if (playing) "Пауза" else "Слушать"),
            )
        }
        if (content.isNotBlank()) {
            LocalizedText(content, style = MaterialTheme.typography.bodyMedium)
        }
    }
}
