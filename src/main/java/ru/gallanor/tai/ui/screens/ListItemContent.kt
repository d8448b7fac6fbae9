/*
 * Renders one own-character row of a lazy list. It reads the item at the given index and gives the
 * row card one zero-argument handler for each action, each binding that item to a screen-level
 * callback. The busy flag goes to the card as it is.
 */
package ru.gallanor.tai.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
internal fun LazyItemScope.ListItemContent(
    items: List<OwnCharacterItem>,
    busy: Boolean,
    onStartChat: (String) -> Unit,
    onAvatarClick: (String) -> Unit,
    onEdit: (Map<String, Any?>) -> Unit,
    onPublish: (String, String) -> Unit,
    onDelete: (String, String) -> Unit,
    index: Int
) {
    // Reading the item once here means every handler below is keyed on that same item, so a
    // changed list entry at this index produces fresh handlers.
    val item = items[index]
    // Click handlers are remembered per callback and item
    val onStartChatClick = remember(onStartChat, item) {
        StartChatClick(onStartChat, item)
    }
    val onItemAvatarClick = remember(onAvatarClick, item) { AvatarClick(onAvatarClick, item) }
    val onEditClick = remember(onEdit, item) { EditClick(onEdit, item) }
    val onPublishClick = remember(onPublish, item) { PublishClick(onPublish, item) }
    val onDeleteClick = remember(onDelete, item) { DeleteClick(onDelete, item) }
    // Which value each handler sends, whether id, id and name, or raw map, is fixed by its wrapper
    // class and not by the card.
    OwnCharacterRowCard(
        item = item,
        busy = busy,
        onStartChat = onStartChatClick,
        onAvatarClick = onItemAvatarClick,
        onEdit = onEditClick,
        onPublish = onPublishClick,
        onDelete = onDeleteClick
    )
}
