package ru.gallanor.tai.ui.screens

// Default content type for list items: none.
internal object ListNullContentType : (Any?) -> Nothing? {
    /**
     * Every item gets null, so all items share one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
