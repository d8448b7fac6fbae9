/*
 * File-private wrapper that, on a click, sends the bound item's raw map to the edit callback.
 */
package ru.gallanor.tai.ui.screens

private class SecondEditClick(
    private val onEdit: (Map<String, Any?>) -> Unit,
    private val item: OwnCharacterItem,
) : () -> Unit {
    override fun invoke() = onEdit(item.rawMap)
}
