/*
 * Turns a per-item content-type function into one that takes an index and reads the item from the
 * captured list.
 */
package ru.gallanor.tai.ui.screens

internal class ListItemContentTypeAt<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
