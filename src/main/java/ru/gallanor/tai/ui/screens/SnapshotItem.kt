/*
 * Renders one snapshot row of a lazy list by picking the snapshot at the given index and drawing
 * its card inside a medium-shaped, low-container-colour surface.
 */
package ru.gallanor.tai.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

import ru.gallanor.tai.data.api.SnapshotDto
import ru.gallanor.tai.ui.viewmodels.ChatViewModel

internal class SnapshotItem(private val items: List<SnapshotDto>, private val viewModel: ChatViewModel, private val snapshotToRestore: MutableState<SnapshotDto?>) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // An index outside items throws here, before anything is drawn.
        val snapshot = items[index]

        Surface(
            shape = MaterialTheme.shapes.medium,
            color = MaterialTheme.colorScheme.surfaceContainerLow,
            tonalElevation = 1.dp
        ) {
            // The card content gets the same view model and restore state and is invoked at once
            // to draw the card.
            SnapshotCardContent(snapshot, viewModel, snapshotToRestore)()
        }
    }
}
