package ru.gallanor.tai.ui.screens

/** Returns null for every item. */
internal object RecentListNullKey : (Any) -> Any? {
    /**
     * The argument is never read, so every item gets the same null key.
     */
    override fun invoke(p1: Any): Any? = null
}
