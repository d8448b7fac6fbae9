/*
 * Draws a user's own character either as a list row or as a square grid cell, with the same
 * actions in both: start a chat, open the profile by tapping the artwork, edit, publish and
 * delete. Both layouts take the same callbacks and one busy flag that disables every action button
 * at once, while the artwork stays clickable. They also share the status text mapping and the
 * publish rule. The button faces come from shared composable values such as startRpButtonContent
 * and editIcon.
 */
package ru.gallanor.tai.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Card
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ru.gallanor.tai.ui.components.CharacterArtwork
import ru.gallanor.tai.ui.localization.LocalizedText
import ru.gallanor.tai.ui.localization.tr

/** One's own character as a list row: avatar (its profile), name, status, and the RP, edit, publish and delete buttons. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun OwnCharacterRowCard(
    item: OwnCharacterItem,
    busy: Boolean,
    onStartChat: () -> Unit,
    onAvatarClick: () -> Unit,
    onEdit: () -> Unit,
    onPublish: () -> Unit,
    onDelete: () -> Unit,
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                CharacterProfileArtwork(item.id, item.name, onAvatarClick, Modifier.size(56.dp).clip(CircleShape))
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    LocalizedText(
                        item.name,
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    LocalizedText(ownCharacterStatusLabel(item.status), style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.primary)
                    // A blank description falls back to the start message, so the row still shows
                    // a preview.
                    LocalizedText(
                        item.description.ifBlank { item.startMessage },
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // All four buttons follow busy together, so no second action can start while one
                // is running.
                FilledTonalButton(onClick = onStartChat, enabled = !busy, content = startRpButtonContent)
                OutlinedButton(onClick = onEdit, enabled = !busy, content = editButtonContent)
                // Publish appears only for items that are neither public nor pending: a private
                // draft or rejected item shows it, a pending one does not.
                if (item.canPublish()) OutlinedButton(onClick = onPublish, enabled = !busy, content = publishButtonContent)
                TextButton(onClick = onDelete, enabled = !busy, content = deleteButtonContent)
            }
        }
    }
}

/** One's own character as a grid cell: artwork (its profile), name, status, "РП" and the icon buttons. */
@Composable
internal fun OwnCharacterGridCard(
    item: OwnCharacterItem,
    busy: Boolean,
    onStartChat: () -> Unit,
    onAvatarClick: () -> Unit,
    onEdit: () -> Unit,
    onPublish: () -> Unit,
    onDelete: () -> Unit,
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        // The artwork fills the card's width and aspectRatio(1f) makes it square, so its height
        // follows the grid column's width.
        CharacterProfileArtwork(item.id, item.name, onAvatarClick, Modifier.fillMaxWidth().aspectRatio(1f))
        Column(modifier = Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            LocalizedText(
                item.name,
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            LocalizedText(ownCharacterStatusLabel(item.status), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.primary)
            FilledTonalButton(onClick = onStartChat, enabled = !busy, modifier = Modifier.fillMaxWidth(), content = compactStartRpButtonContent)
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                IconButton(onClick = onEdit, enabled = !busy, content = editIcon)
                // Same publish rule as the row; when the button is hidden, SpaceEvenly spreads the
                // remaining two icons.
                if (item.canPublish()) IconButton(onClick = onPublish, enabled = !busy, content = publishIcon)
                IconButton(onClick = onDelete, enabled = !busy, content = deleteIcon)
            }
        }
    }
}

/** A character's artwork that opens its profile (own characters' cards, the favourites' rows). */
@Composable
internal fun CharacterProfileArtwork(characterId: String, name: String, onClick: () -> Unit, modifier: Modifier) {
    // Translated once here and captured by the semantics block below, which sets it as the
    // artwork's accessibility description.
    val profileLabel = tr("Открыть профиль")
    // The caller's modifier comes first, so any size and clip it carries apply before clickable,
    // and the tap area and ripple take that shape, such as the row's circle.
    CharacterArtwork(
        characterId = characterId,
        name = name,
        imageUrl = null,
        modifier = modifier.clickable(onClick = onClick).semantics { contentDescription = profileLabel },
    )
}

/** A draft or a rejected character may be sent to publication; a published one or one on moderation not. */
private fun OwnCharacterItem.canPublish() = !isPublic && status != "pending"

/**
 * Any status other than the three listed, including an empty one, reads as a draft.
 */
private fun ownCharacterStatusLabel(status: String) = when (status) {
    "published" -> "Опубликован"
    "pending" -> "На модерации"
    "rejected" -> "Отклонён"
    else -> "Черновик"
}
