/*
 * Renders one grid cell: looks up the packed chat by index, converts it to a catalog card and
 * shows it with a click bound to its id.
 */
package ru.gallanor.tai.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/** Draws the recent chat card at the given grid index. */
internal class RecentGridItem(
    private val items: List<PackedRecentChatItem>,
    private val onCharacterClick: (String) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        val item = items[index]
        val dto = toCatalogCardCharacter(item.chat)
        // Rebuilt only when the callback or item changes.
        val onClick = remember(onCharacterClick, item) { { onCharacterClick(item.chat.id) } }

        CharacterCardUI(
            dto,
            onClick,
        )
    }
}
