package ru.gallanor.tai.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * Callbacks, items and busy are fixed at construction, so new values need a new instance.
 */
internal class OwnCharactersGridItem(
    private val items: List<OwnCharacterItem>,
    private val busy: Boolean,
    private val onStartChat: (OwnCharacterItem) -> Unit,
    private val onAvatarClick: (OwnCharacterItem) -> Unit,
    private val onEdit: (OwnCharacterItem) -> Unit,
    private val onPublish: (OwnCharacterItem, String) -> Unit,
    private val onDelete: (OwnCharacterItem, String) -> Unit
) {
    /**
     * index must lie within items, or items[index] throws. Remembering each action per callback
     * and item keeps the same objects across recompositions until either changes.
     */
    val content: @Composable LazyGridItemScope.(Int) -> Unit = { index ->
        val item = items[index]
        OwnCharacterGridCard(
            item = item,
            busy = busy,
            onStartChat = remember(onStartChat, item) { OwnCharacterStartChatAction(onStartChat, item) },
            onAvatarClick = remember(onAvatarClick, item) { OwnCharacterAvatarClickAction(onAvatarClick, item) },
            onEdit = remember(onEdit, item) { OwnCharacterEditAction(onEdit, item) },
            onPublish = remember(onPublish, item) { OwnCharacterPublishAction(onPublish, item) },
            onDelete = remember(onDelete, item) { OwnCharacterDeleteAction(onDelete, item) }
        )
    }
}
