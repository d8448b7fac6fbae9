/*
 * Wraps an edit callback with one item, so a click sends its raw map as it stands.
 */
package ru.gallanor.tai.ui.screens

internal class EditClick(
    private val onEdit: (Map<String, Any?>) -> Unit,
    private val item: OwnCharacterItem,
) : () -> Unit {
    override fun invoke() = onEdit(item.rawMap)
}
