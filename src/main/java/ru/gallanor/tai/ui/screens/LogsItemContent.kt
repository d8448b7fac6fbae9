/*
 * Renders one log line of a lazy list as small monospace localized text, looking the line up by
 * index in the list given at construction.
 */
package ru.gallanor.tai.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily
import ru.gallanor.tai.ui.localization.LocalizedText

internal class LogsItemContent(
    private val items: List<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws, so callers must pass the same list size the lazy list
        // uses.
        val log = items[index]
        LocalizedText(
            text = log,
            style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace),
        )
    }
}
