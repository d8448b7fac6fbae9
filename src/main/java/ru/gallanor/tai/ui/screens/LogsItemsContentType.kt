/*
 * Maps a list index to the content type of the log line there.
 */
package ru.gallanor.tai.ui.screens

internal class LogsItemsContentType(
    private val contentType: (String) -> kotlin.Any?,
    items: List<String>,
) : (Int) -> kotlin.Any? {
    private val items = items

    override fun invoke(index: Int) = contentType(items[index])
}
