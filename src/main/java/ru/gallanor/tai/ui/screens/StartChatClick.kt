/*
 * Wraps a start-chat callback with one item, so a click sends that item's id.
 */
package ru.gallanor.tai.ui.screens

internal class StartChatClick(
    private val onStartChat: (String) -> Unit,
    private val item: OwnCharacterItem,
) : () -> Unit {
    override fun invoke() = onStartChat(item.id)
}
