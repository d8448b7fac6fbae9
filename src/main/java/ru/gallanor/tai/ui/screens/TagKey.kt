/*
 * Maps a lazy-list index to a key by applying key to the tag suggestion there; an out-of-range
 * index throws.
 */
package ru.gallanor.tai.ui.screens

import ru.gallanor.tai.data.api.LabTagSuggestion

class TagKey(
    private val key: (LabTagSuggestion) -> Any?,
    private val items: List<LabTagSuggestion>,
) : Function1<Int, Any?> {
    override fun invoke(
        index: Int,
    ): Any? {
        return key.invoke(items.get(index))
    }
}
