package ru.gallanor.tai.ui.screens

import ru.gallanor.tai.ui.viewmodels.RecentCharacterUi

/** Maps a list index to the content type of the character at that index. */
internal class RecentListContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<RecentCharacterUi>,
) : (Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException; the item itself goes to
     * contentType.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
