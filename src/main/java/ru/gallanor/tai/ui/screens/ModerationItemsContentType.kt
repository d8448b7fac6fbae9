package ru.gallanor.tai.ui.screens

private class ModerationItemsContentType(
    private val contentType: (AdminModerationCardUiModel) -> kotlin.Any?,
    items: List<AdminModerationCardUiModel>,
) : (Int) -> kotlin.Any? {
    private val items = items

    /**
     * Looks up items[index]; an index outside the list throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
