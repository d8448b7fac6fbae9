/*
 * Renders one list row: finds the character by index and shows its row card with row and avatar
 * clicks bound to its id.
 */
package ru.gallanor.tai.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import ru.gallanor.tai.ui.viewmodels.RecentCharacterUi

/** Draws the recent character row at the given list index. */
internal class RecentListItem(
    private val items: List<RecentCharacterUi>,
    private val onCharacterClick: (String) -> Unit,
    private val onAvatarClick: (String) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val ui = items[index]
        // Each lambda is remembered against its callback and item, so it is rebuilt only when
        // either changes.
        val onClick = remember(onCharacterClick, ui) { { onCharacterClick(ui.id) } }
        val onAvatar = remember(onAvatarClick, ui) { { onAvatarClick(ui.id) } }

        RecentCharacterRowCard(
            ui,
            onClick,
            onAvatar,
        )
    }
}
