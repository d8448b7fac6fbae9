package ru.gallanor.tai.ui.screens

/**
 * Yields null for every valid index; list is read only for its bounds check.
 */
class IndexedNullKey(
    private val list: List<Any?>
) : (Int) -> Any? {
    @Suppress("ReplaceGetOrSet")
    override fun invoke(index: Int): Any? {
        // Reads the item so that an out-of-range index still throws
        list.get(index)
        return null
    }
}
