/*
 * Draws a character tile with a theme colour picked from the character's id, two faint circles, a
 * large initial and, when a URL is given, a remote image on top. The image is the last child of
 * the Box, so it covers the placeholder. If loading fails, a state flag removes the image and the
 * initial shows again; the flag resets whenever the URL changes.
 */
package ru.gallanor.tai.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import ru.gallanor.tai.ui.localization.LocalizedText

@Composable
fun CharacterArtwork(
    characterId: String,
    name: String,
    imageUrl: String?,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Crop
) {
    // Stable palette choice derived from the id (or the name when the id is blank)
    val colorIndex = remember(characterId, name) {
        // mod keeps the result in 0..2 even for negative hash codes; for example, -7.mod(3) is 2,
        // where -7 % 3 would be -1.
        characterId.ifBlank { name }.hashCode().mod(3)
    }
    val containerColor = when (colorIndex) {
        0 -> MaterialTheme.colorScheme.primaryContainer
        1 -> MaterialTheme.colorScheme.secondaryContainer
        else -> MaterialTheme.colorScheme.tertiaryContainer
    }
    // The same index picks the matching "on" colour, so the circles and initial contrast with the
    // chosen container.
    val onContainerColor = when (colorIndex) {
        0 -> MaterialTheme.colorScheme.onPrimaryContainer
        1 -> MaterialTheme.colorScheme.onSecondaryContainer
        else -> MaterialTheme.colorScheme.onTertiaryContainer
    }
    val initial = remember(name) {
        // An empty or whitespace-only name falls back to "T".
        name.trim().firstOrNull()?.uppercase() ?: "T"
    }
    // Keyed on imageUrl, so a new URL clears an earlier failure and gets a fresh load attempt.
    var loadFailed by remember(imageUrl) { mutableStateOf(false) }

    Box(
        modifier = modifier.background(containerColor),
        contentAlignment = Alignment.Center
    ) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            // The radii scale with the shorter side, so both circles keep their proportions in
            // tiles that are not square.
            drawCircle(
                color = onContainerColor.copy(alpha = 0.08f),
                radius = size.minDimension * 0.42f,
                center = Offset(x = size.width * 0.82f, y = size.height * 0.18f)
            )
            drawCircle(
                color = onContainerColor.copy(alpha = 0.055f),
                radius = size.minDimension * 0.31f,
                center = Offset(x = size.width * 0.18f, y = size.height * 0.82f)
            )
        }

        LocalizedText(
            text = initial,
            color = onContainerColor.copy(alpha = 0.82f),
            fontSize = 52.sp,
            fontWeight = FontWeight.Bold
        )

        // A blank URL skips the image entirely and leaves only the placeholder.
        if (!imageUrl.isNullOrBlank() && !loadFailed) {
            AsyncImage(
                model = imageUrl,
                contentDescription = name,
                modifier = Modifier.fillMaxSize(),
                contentScale = contentScale,
                onError = { loadFailed = true }
            )
        }
    }
}
