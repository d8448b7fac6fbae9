/*
 * Wraps a publish callback with one item, so a click sends its id and name.
 */
package ru.gallanor.tai.ui.screens

internal class PublishClick(
    private val onPublish: (String, String) -> Unit,
    private val item: OwnCharacterItem,
) : () -> Unit {
    override fun invoke() = onPublish(item.id, item.name)
}
