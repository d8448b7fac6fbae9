package ru.gallanor.tai.ui.screens

// Default content type for grid items: none.
private object GridNullContentType : (Any?) -> Nothing? {
    /**
     * Every grid item gets null, so all items share one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
