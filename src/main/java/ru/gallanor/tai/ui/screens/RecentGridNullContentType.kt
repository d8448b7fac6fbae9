package ru.gallanor.tai.ui.screens

/** Returns null for every item. */
internal object RecentGridNullContentType : (Any) -> Any? {
    /**
     * The argument is never read, so every item gets the same null content type.
     */
    override fun invoke(item: Any): Any? = null
}
