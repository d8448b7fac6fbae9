/*
 * File-private wrapper that, on a click, sends the bound item's id to the start-chat callback.
 */
package ru.gallanor.tai.ui.screens

private class SecondStartChatClick(
    private val onStartChat: (String) -> Unit,
    private val item: OwnCharacterItem,
) : () -> Unit {
    override fun invoke() = onStartChat(item.id)
}
