package ru.gallanor.tai.ui.screens

private class ModerationItemsKey(
    private val key: (AdminModerationCardUiModel) -> kotlin.Any,
    items: List<AdminModerationCardUiModel>,
) : (Int) -> kotlin.Any {
    private val items = items

    /**
     * Looks up items[index]; an index outside the list throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int) = key(items[index])
}
