/*
 * Looks up the moderation item at a list index, then returns what contentType gives for it.
 */
package ru.gallanor.tai.ui.screens

import ru.gallanor.tai.data.api.LabModerationItem

internal class ModerationItemsContentType(
    private val contentType: (LabModerationItem) -> kotlin.Any?,
    items: List<LabModerationItem>,
) : (Int) -> kotlin.Any? {
    private val items = items

    override fun invoke(index: Int) = contentType(items[index])
}
