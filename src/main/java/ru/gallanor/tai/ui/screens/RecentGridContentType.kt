package ru.gallanor.tai.ui.screens

/** Maps a grid index to the content type of the chat at that index. */
internal class RecentGridContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<PackedRecentChatItem>,
) : (Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException instead of returning null.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
