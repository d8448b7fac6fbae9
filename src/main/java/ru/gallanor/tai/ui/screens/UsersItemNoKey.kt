package ru.gallanor.tai.ui.screens

/**
 * Returns null for every item, so it never supplies a key.
 */
internal object UsersItemNoKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
