/*
 * File-private wrapper that, on a click, sends the bound item's id and name to the delete
 * callback.
 */
package ru.gallanor.tai.ui.screens

private class SecondDeleteClick(
    private val onDelete: (String, String) -> Unit,
    private val item: OwnCharacterItem,
) : () -> Unit {
    override fun invoke() = onDelete(item.id, item.name)
}
