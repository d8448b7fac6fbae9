package ru.gallanor.tai.ui.screens

/** Maps a grid index to the key of the chat at that index. */
internal class RecentGridKey(
    private val key: (Any) -> Any,
    private val items: List<PackedRecentChatItem>,
) : (Int) -> Any {
    /**
     * An index outside items throws IndexOutOfBoundsException instead of returning null.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
