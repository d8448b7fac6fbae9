package ru.gallanor.tai.ui.screens

/**
 * Returns null for every item, so every item shares one content type.
 */
internal object UsersItemNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
