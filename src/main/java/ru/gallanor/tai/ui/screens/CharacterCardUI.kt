package ru.gallanor.tai.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import ru.gallanor.tai.ui.localization.tr

/**
 * A character as a grid card (catalogue grid, recents grid): artwork, name and first category. The
 * favourite button shows only where a caller handles it.
 */
@Composable
fun CharacterCardUI(
    character: CharacterDto,
    onClick: () -> Unit,
    isFavorite: Boolean = false,
    isFavoritePending: Boolean = false,
    onFavoriteClick: (() -> Unit)? = null,
) {
    Card(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        Box {
            CharacterArtwork(character.id, character.name, null, Modifier.fillMaxWidth().aspectRatio(1f))
            if (onFavoriteClick != null) {
                IconButton(
                    onClick = onFavoriteClick,
                    enabled = !isFavoritePending,
                    modifier = Modifier.align(Alignment.TopEnd),
                ) {
                    Icon(
                        if (isFavorite) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                        contentDescription = tr(if (isFavorite) "Убрать из избранного" else "В избранное"),
                    )
                }
            }
        }
        Column(Modifier.padding(10.dp)) {
            LocalizedText(character.name, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            character.category_names?.firstOrNull()?.let {
                LocalizedText(it, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.primary, maxLines = 1)
            }
        }
    }
}
