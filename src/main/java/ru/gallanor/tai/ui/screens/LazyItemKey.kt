/*
 * Turns a per-item key lambda into an index lambda; an index outside items throws.
 */
package ru.gallanor.tai.ui.screens

private class LazyItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
