/*
 * Renders the recent-chat card for one list index, wiring its click to pass that chat's id.
 */
package ru.gallanor.tai.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ru.gallanor.tai.ui.viewmodels.HomeRecentChatUi

class HomeRecentChatItemContent(
    private val items: List<HomeRecentChatUi>,
    private val onCharacterClick: (String) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // The click lambda is remembered per callback and item, so the same instance is reused
        // until either changes.
        HomeRecentChatCard(item, remember(onCharacterClick, item) { { onCharacterClick(item.id) } })
    }
}
