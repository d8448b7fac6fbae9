/*
 * Binds an avatar-click callback to one item's id as a no-argument action.
 */
package ru.gallanor.tai.ui.screens

internal class OwnCharacterAvatarClickAction(
    private val onAvatarClick: Function1<String, Unit>,
    private val item: OwnCharacterItem
) : Function0<Unit> {
    override fun invoke() = onAvatarClick(item.id)
}
