/*
 * Turns a per-item key function into a key lookup by index for a lazy list.
 */
package ru.gallanor.tai.ui.screens

class ShopCatalogTabKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<*>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
