/*
 * Returns null for every tag suggestion and ignores its argument; one shared instance.
 */
package ru.gallanor.tai.ui.screens

import ru.gallanor.tai.data.api.LabTagSuggestion

object TagsNullLambda : Function1<LabTagSuggestion, Void?> {
    override fun invoke(suggestion: LabTagSuggestion): Void? {
        return null
    }
}
