/*
 * Renders one saved snapshot as a card with a title, an optional description, an optional creation
 * time, and then a row with restore and delete actions. All text goes through LocalizedText. Null
 * or blank optional fields are skipped, so the card never shows an empty line. The two actions
 * work differently: restore writes the snapshot into the shared snapshotToRestore state, while
 * delete calls the view model directly with the snapshot's id.
 */
package ru.gallanor.tai.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.gallanor.tai.data.api.SnapshotDto
import ru.gallanor.tai.ui.localization.LocalizedText
import ru.gallanor.tai.ui.viewmodels.ChatViewModel

internal class SnapshotCardContent(
    private val snapshot: SnapshotDto,
    private val viewModel: ChatViewModel,
    private val snapshotToRestore: MutableState<SnapshotDto?>,
) {
    @Composable
    operator fun invoke() {
       Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 10.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // A null or blank title falls back to the default label, so every card still shows a
            // heading.
            LocalizedText(
                snapshot.title?.takeIf { it.isNotBlank() } ?: "Кадр",
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleSmall,
            )
            // The description is capped at two lines, and null or whitespace-only values render
            // nothing.
            snapshot.description?.takeIf { it.isNotBlank() }?.let { description ->
                LocalizedText(
                    description,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 2,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // created_at is shown as the raw string it arrives in, with no date parsing or
            // formatting.
            snapshot.created_at?.takeIf { it.isNotBlank() }?.let { createdAt ->
                LocalizedText(
                    createdAt,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            // The action row is aligned to the right, below the text lines.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Restore only records the snapshot in shared state; whoever observes
                // snapshotToRestore performs the restore.
                TextButton(onClick = { snapshotToRestore.value = snapshot }) {
                    LocalizedText("Восстановить")
                }
                // Deletion runs at once, and this card has no confirmation step.
                IconButton(onClick = { viewModel.deleteSnapshot(snapshot.snapshot_id) }) {
                    Icon(
                        imageVector = Icons.Rounded.DeleteOutline,
                        contentDescription = "Удалить кадр",
                    )
                }
            }
        }
    }
}
