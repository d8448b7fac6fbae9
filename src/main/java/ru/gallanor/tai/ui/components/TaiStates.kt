/*
 * Draws two full-section placeholders: an empty state with a title and a hint, and a loading state
 * with the app indicator over a message. Both centre their content horizontally inside 24dp
 * padding and pass their strings through LocalizedText.
 */
package ru.gallanor.tai.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ru.gallanor.tai.ui.localization.LocalizedText

/** An empty list or section: its title and a line on what to do, centred. */
@Composable
fun TaiEmptyState(title: String, message: String) {
    // fillMaxWidth without fillMaxSize keeps the empty state only as tall as its two lines, so it
    // can sit inside a list or section.
    Column(
        modifier = Modifier.fillMaxWidth().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The title is semibold and centred, so a long title wraps into a centred block.
        LocalizedText(
            title,
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
        )
        // The hint is drawn in onSurfaceVariant to read as secondary to the title.
        LocalizedText(
            message,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
    }
}

/** A section still loading: the app's indicator over what is being loaded, in the middle of the space. */
@Composable
fun TaiLoadingState(message: String) {
    // fillMaxSize plus CenterVertically places the indicator and message in the middle of whatever
    // space the caller gives. A one-argument call picks this overload over the one that takes a
    // modifier, because Kotlin prefers the candidate that needs no default arguments.
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
    ) {
        TaiLoadingIndicator()
        // TextAlign.Center keeps a message that wraps onto several lines centred under the
        // indicator.
        LocalizedText(message, color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center)
    }
}
