/*
 * Adapts a per-item content-type lambda to an index lambda by looking each index up in items, so
 * the index must lie within items.
 */
package ru.gallanor.tai.ui.screens

private class LazyItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
