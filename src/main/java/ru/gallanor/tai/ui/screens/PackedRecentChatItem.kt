/*
 * Wraps a recent-chat entry with a "recent:"-prefixed key, so id 7 gives "recent:7".
 */
package ru.gallanor.tai.ui.screens

import ru.gallanor.tai.ui.viewmodels.RecentCharacterUi

data class PackedRecentChatItem(
    val chat: RecentCharacterUi
) {
    val key = "recent:${chat.id}"
}
