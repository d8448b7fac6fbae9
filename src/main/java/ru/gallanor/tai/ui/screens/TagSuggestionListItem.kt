/*
 * Builds the per-index content of a lazy list of tag suggestions, showing each suggestion as a
 * decision card with approve and reject actions.
 */
package ru.gallanor.tai.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ru.gallanor.tai.data.api.LabTagSuggestion

/**
 * Returns a lambda taking an index that must lie within items; a null suggested_by_name is shown
 * as a dash in the subtitle.
 */
@Composable
internal fun TagSuggestionListItem(
    items: List<LabTagSuggestion>,
    busyItem: String?,
    onDecision: (String, Long, String) -> Unit
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val suggestion = items[index]
    QueueDecisionCard(
        title = suggestion.name,
        subtitle = "${suggestion.description}\nАвтор: ${suggestion.suggested_by_name ?: "—"}",
        actions = listOf("approved" to "Одобрить", "rejected" to "Отклонить"),
        busy = busyItem != null,
        onAction = remember(onDecision, suggestion) {
            // Remembered with onDecision and suggestion as keys, so the same callback object
            // survives recomposition until either one changes.
            TagDecisionCallback(onDecision, suggestion)
        }
    )
}
