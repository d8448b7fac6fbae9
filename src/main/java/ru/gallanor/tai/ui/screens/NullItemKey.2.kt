package ru.gallanor.tai.ui.screens

// Default content type for lazy list items: none.
object NullItemKey : (Any?) -> Any? {
    /**
     * Ignores the item, so every item shares one null content type.
     */
    override fun invoke(item: Any?): Any? {
        return null
    }
}
