package ru.gallanor.tai.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * Renders one row card for the item at index; busy passes through unchanged.
 */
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
    // Throws if index lies outside items.
    val it = items[index]
    // Click handlers are remembered per callback and item
    val onStartChatClick = remember(onStartChat, it) {
        FirstStartChatClick(onStartChat, it)
    }
    // A changed callback or item builds a new handler; otherwise the instance is kept.
    val onAvatarClickClick = remember(onAvatarClick, it) { FirstAvatarClick(onAvatarClick, it) }
    val onEditClick = remember(onEdit, it) { FirstEditClick(onEdit, it) }
    val onPublishClick = remember(onPublish, it) { FirstPublishClick(onPublish, it) }
    val onDeleteClick = remember(onDelete, it) { FirstDeleteClick(onDelete, it) }
    OwnCharacterRowCard(
        item = it,
        busy = busy,
        onStartChat = onStartChatClick,
        onAvatarClick = onAvatarClickClick,
        onEdit = onEditClick,
        onPublish = onPublishClick,
        onDelete = onDeleteClick
    )
}
