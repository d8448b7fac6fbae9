package ru.gallanor.tai.ui.screens

/**
 * Returns null for every item, whatever argument is passed.
 */
internal object NullItemKey : ((Any?) -> Any?) {
    override fun invoke(p1: Any?): Any? {
        return null
    }
}
