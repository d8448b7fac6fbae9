/*
 * Wraps a delete callback with one item, so a click sends its id and name.
 */
package ru.gallanor.tai.ui.screens

internal class DeleteClick(
    private val onDelete: (String, String) -> Unit,
    private val item: OwnCharacterItem,
) : () -> Unit {
    override fun invoke() = onDelete(item.id, item.name)
}
