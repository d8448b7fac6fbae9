package ru.gallanor.tai.ui.screens

import ru.gallanor.tai.ui.viewmodels.RecentCharacterUi

/** Maps a list index to the key of the character at that index. */
internal class RecentListKey(
    private val key: (Any) -> Any,
    private val items: List<RecentCharacterUi>,
) : (Int) -> Any {
    /**
     * An index outside items throws IndexOutOfBoundsException instead of returning null.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
