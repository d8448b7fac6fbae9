/*
 * Computes a key from an index and the list item at that index.
 */
package ru.gallanor.tai.ui.screens

class IndexedItemKey(
    private val key: (index: Int, item: Any?) -> Any,
    private val list: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, list[index])
    }
}
