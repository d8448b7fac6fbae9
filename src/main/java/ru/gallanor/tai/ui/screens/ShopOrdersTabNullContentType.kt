/*
 * A content-type function for orders that ignores its argument and always returns null.
 */
package ru.gallanor.tai.ui.screens

object ShopOrdersTabNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
