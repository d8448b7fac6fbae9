/*
 * Turns a list index into the key of the moderation item at that position.
 */
package ru.gallanor.tai.ui.screens

import ru.gallanor.tai.data.api.LabModerationItem

internal class ModerationItemsKey(
    private val key: (LabModerationItem) -> kotlin.Any,
    items: List<LabModerationItem>,
) : (Int) -> kotlin.Any {
    private val items = items

    override fun invoke(index: Int) = key(items[index])
}
