/*
 * Turns a lazy-list index into a content type by applying contentType to the tag suggestion at
 * that index.
 */
package ru.gallanor.tai.ui.screens

import ru.gallanor.tai.data.api.LabTagSuggestion

class TagContentType(
    private val contentType: (LabTagSuggestion) -> Any?,
    private val items: List<LabTagSuggestion>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items.get(index))
    }
}
