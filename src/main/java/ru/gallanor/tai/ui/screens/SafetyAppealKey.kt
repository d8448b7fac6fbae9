/*
 * Maps a lazy-list index to a key by applying key to the appeal at that position; an index outside
 * items throws.
 */
package ru.gallanor.tai.ui.screens

import ru.gallanor.tai.data.api.LabSafetyAppeal

class SafetyAppealKey(
    private val key: (LabSafetyAppeal) -> Any?,
    private val items: List<LabSafetyAppeal>,
) : Function1<Int, Any?> {
    override fun invoke(
        index: Int,
    ): Any? {
        return key.invoke(items.get(index))
    }
}
