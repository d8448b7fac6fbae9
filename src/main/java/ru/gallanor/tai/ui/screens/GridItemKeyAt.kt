/*
 * Turns a per-item key function into an index lookup over the captured list.
 */
package ru.gallanor.tai.ui.screens

private class GridItemKeyAt<T>(
    private val key: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
