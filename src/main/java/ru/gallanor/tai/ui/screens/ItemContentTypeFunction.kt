/*
 * Maps an index to the content type of the list item there.
 */
package ru.gallanor.tai.ui.screens

internal class ItemContentTypeFunction(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
