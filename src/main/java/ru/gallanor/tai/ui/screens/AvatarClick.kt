/*
 * Wraps an avatar callback with one item, so a click sends that item's id.
 */
package ru.gallanor.tai.ui.screens

internal class AvatarClick(
    private val onAvatarClick: (String) -> Unit,
    private val item: OwnCharacterItem,
) : () -> Unit {
    override fun invoke() = onAvatarClick(item.id)
}
