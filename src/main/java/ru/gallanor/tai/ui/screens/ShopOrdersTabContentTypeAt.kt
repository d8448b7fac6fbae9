/*
 * Adapts a per-item content-type function into a lookup by index over the orders list.
 */
package ru.gallanor.tai.ui.screens

class ShopOrdersTabContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
