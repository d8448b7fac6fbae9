/*
 * File-private wrapper that, on a click, sends the bound item's id and name to the publish
 * callback.
 */
package ru.gallanor.tai.ui.screens

private class SecondPublishClick(
    private val onPublish: (String, String) -> Unit,
    private val item: OwnCharacterItem,
) : () -> Unit {
    override fun invoke() = onPublish(item.id, item.name)
}
