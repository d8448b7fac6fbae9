/*
 * Turns a lazy-list index into a content type by looking up the appeal at that index and applying
 * contentType to it.
 */
package ru.gallanor.tai.ui.screens

import ru.gallanor.tai.data.api.LabSafetyAppeal

class SafetyAppealContentType(
    private val contentType: (LabSafetyAppeal) -> Any?,
    private val items: List<LabSafetyAppeal>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items.get(index))
    }
}
