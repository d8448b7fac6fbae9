/*
 * Binds a start-chat callback to one item's id as a no-argument action.
 */
package ru.gallanor.tai.ui.screens

internal class OwnCharacterStartChatAction(
    private val onStartChat: Function1<String, Unit>,
    private val item: OwnCharacterItem
) : Function0<Unit> {
    override fun invoke() = onStartChat(item.id)
}
