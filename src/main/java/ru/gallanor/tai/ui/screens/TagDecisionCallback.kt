/*
 * Binds the queue name "tag" and one suggestion's id to onDecision. Invoking it with a decision d
 * calls onDecision("tag", tag.id, d).
 */
package ru.gallanor.tai.ui.screens

import ru.gallanor.tai.data.api.LabTagSuggestion

internal class TagDecisionCallback(
    private val onDecision: (String, Long, String) -> Unit,
    private val tag: LabTagSuggestion,
) : Function1<String, Unit> {
    override fun invoke(decision: String) {
        onDecision("tag", tag.id, decision)
    }
}
