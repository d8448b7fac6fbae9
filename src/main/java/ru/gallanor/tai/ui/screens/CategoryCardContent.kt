/*
 * Lays out a category card's text in a padded column: the name in a semibold title style, tinted
 * primary when selected and onSurface otherwise, then a short description.
 */
package ru.gallanor.tai.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ru.gallanor.tai.data.api.CategoryDto
import ru.gallanor.tai.ui.localization.LocalizedText

@Composable
internal fun ColumnScope.CategoryCardContent(
    category: CategoryDto,
    selected: Boolean
) {
    // The padding is 14dp at the sides and 12dp top and bottom, with 4dp between the two lines.
    Column(
        modifier = Modifier
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        LocalizedText(
            text = category.name,
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
            color = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface
        )

        // A blank or whitespace-only description falls back to a fixed Russian prompt to open the
        // category, so this line is never empty. Longer text is cut at two lines with an ellipsis.
        LocalizedText(
            text = category.description.ifBlank { "Открыть категорию" },
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
    }
}
