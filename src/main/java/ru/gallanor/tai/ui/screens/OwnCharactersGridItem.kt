/*
 * Supplies the composable for each cell of a lazy grid of OwnCharacterItem entries. Each cell
 * looks up its item by index and passes the shared busy flag to OwnCharacterGridCard. It also
 * gives the card click handlers built from this class's callbacks, each bound to that item.
 */
package ru.gallanor.tai.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class OwnCharactersGridItem(
    private val items: List<OwnCharacterItem>,
    private val busy: Boolean,
    private val onStartChat: (String) -> Unit,
    private val onAvatarClick: (String) -> Unit,
    private val onEdit: (Map<String, Any?>) -> Unit,
    private val onPublish: (String, String) -> Unit,
    private val onDelete: (String, String) -> Unit
) {
    /**
     * The index must lie within items. Keying remember on the callback and the item reuses each
     * wrapper across recompositions until either one changes.
     */
    val content: @Composable LazyGridItemScope.(Int) -> Unit = { index ->
        val item = items[index]
        OwnCharacterGridCard(
            item = item,
            busy = busy,
            onStartChat = remember(onStartChat, item) { StartChatClick(onStartChat, item) },
            onAvatarClick = remember(onAvatarClick, item) { AvatarClick(onAvatarClick, item) },
            onEdit = remember(onEdit, item) { EditClick(onEdit, item) },
            onPublish = remember(onPublish, item) { PublishClick(onPublish, item) },
            onDelete = remember(onDelete, item) { DeleteClick(onDelete, item) }
        )
    }
}
