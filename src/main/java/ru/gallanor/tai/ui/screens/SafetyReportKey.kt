/*
 * Maps a lazy-list index to a key by applying key to the report at that position; an index outside
 * items throws.
 */
package ru.gallanor.tai.ui.screens

import ru.gallanor.tai.data.api.LabSafetyReport

class SafetyReportKey(
    private val key: (LabSafetyReport) -> Any?,
    private val items: List<LabSafetyReport>,
) : Function1<Int, Any?> {
    override fun invoke(
        index: Int,
    ): Any? {
        return key.invoke(items.get(index))
    }
}
