/*
 * Turns a lazy-list index into a content type by looking up the report at that index and applying
 * contentType to it.
 */
package ru.gallanor.tai.ui.screens

import ru.gallanor.tai.data.api.LabSafetyReport

class SafetyReportContentType(
    private val contentType: (LabSafetyReport) -> Any?,
    private val items: List<LabSafetyReport>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items.get(index))
    }
}
