/*
 * Draws a clickable card for one character: square artwork at full width, then the name on one
 * line and the description on up to two, both cut with an ellipsis. The favourite button is laid
 * over the artwork's top-right corner only when onFavoriteClick is given. isFavorite and
 * isFavoritePending are passed on to FavoriteButton unchanged.
 */
package ru.gallanor.tai.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ru.gallanor.tai.data.api.CharacterDto
import ru.gallanor.tai.ui.components.CharacterArtwork
import ru.gallanor.tai.ui.localization.LocalizedText

/** A grid card: artwork, name and description; the heart shows only where a favourite action is given. */
@Composable
fun CharacterCardUI(
    character: CharacterDto,
    onClick: () -> Unit,
    isFavorite: Boolean = false,
    isFavoritePending: Boolean = false,
    onFavoriteClick: (() -> Unit)? = null,
) {
    // A click anywhere on the card calls onClick, except where the favourite button takes the
    // touch.
    Card(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        Box {
            // imageUrl is always null here, so CharacterArtwork works from the id and name alone.
            CharacterArtwork(
                characterId = character.id,
                name = character.name,
                imageUrl = null,
                modifier = Modifier.fillMaxWidth().aspectRatio(1f),
            )
            // Drawn after the artwork inside the same Box, so the button sits on top of the image.
            onFavoriteClick?.let {
                Box(modifier = Modifier.align(Alignment.TopEnd)) { FavoriteButton(isFavorite, isFavoritePending, it) }
            }
        }
        // Text sits below the artwork box, not over it.
        Column(modifier = Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            LocalizedText(
                text = character.name,
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The description is capped at two lines so cards in a grid keep a similar height.
            LocalizedText(
                text = character.description,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
