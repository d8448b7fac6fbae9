/*
 * Renders the chat screen's tool popups from ChatViewModel state: a quota header for the chat
 * menu, a scene-image dialog, a note editor and a snapshots bottom sheet. Each popup turns the
 * view model's flows into Compose state with collectAsState. Each also starts its own load in a
 * LaunchedEffect keyed on the view model, so the fetch runs when the popup enters composition and
 * not again on recomposition. The image and note actions call the view model and then onDismiss at
 * once, without waiting for the request. Creating a snapshot does not close the sheet.
 */
package ru.gallanor.tai.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import ru.gallanor.tai.data.api.ProfileQuotaDto
import ru.gallanor.tai.data.api.SnapshotDto
import ru.gallanor.tai.ui.components.TaiLoadingIndicator
import ru.gallanor.tai.ui.localization.LocalizedText
import ru.gallanor.tai.ui.viewmodels.ChatViewModel

/** The reply lengths, shortest first, each with the hint shown for it (the chat menu's slider). */
internal val RESPONSE_LENGTHS = listOf(
    "micro" to "Коротко",
    "standard" to "Стандартно",
    "large" to "Развёрнуто",
)

/** Today's requests under the chat menu's title: used of the daily limit, and what is paid for beyond it. */
@Composable
internal fun ChatQuotaMenuHeader(quota: ProfileQuotaDto) {
    val onSurfaceVariant = MaterialTheme.colorScheme.onSurfaceVariant
    // An unlimited quota shows only this line; the return skips the counts, the progress bar and
    // the paid line.
    if (quota.is_unlimited) {
        LocalizedText("Сообщения без лимита", color = onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        return
    }
    // When daily_limit is null the limit is printed as a dash, so 3 used with no limit reads "3 из
    // —".
    LocalizedText(
        "Сегодня: ${quota.daily_used} из ${quota.daily_limit ?: "—"} · использовано ${quota.daily_used_percent}%",
        color = onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
    )
    // The fraction is clamped to 0..1, so a percentage above 100 draws a full bar instead of
    // overflowing it.
    LinearProgressIndicator(
        progress = { (quota.daily_used_percent / 100).toFloat().coerceIn(0f, 1f) },
        modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
    )
    // The paid line appears only if at least one paid balance is positive; with both at zero it is
    // left out.
    if (quota.paid_requests > 0 || quota.paid_token_credits > 0) {
        LocalizedText(
            "Оплаченные запросы: ${quota.paid_requests}, токены: ${quota.paid_token_credits}",
            color = onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/** An image of the scene: the day's remaining count, the model with its cost, then generateImage. */
@Composable
internal fun ChatImageDialog(viewModel: ChatViewModel, onDismiss: () -> Unit) {
    // options stays null until a load returns it; both the dialog body and the confirm button
    // depend on that.
    val options by viewModel.imageOptions.collectAsState()
    val loading by viewModel.isImageOptionsLoading.collectAsState()
    // The chosen model starts at "normal" each time the dialog enters composition, and it is the
    // id passed to generateImage.
    var model by remember { mutableStateOf("normal") }
    LaunchedEffect(viewModel) { viewModel.loadImageOptions() }
    // Create is enabled only when loaded options report can_generate as true and no load is
    // running; null options keep it disabled.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { LocalizedText("Изображение сцены") },
        text = {
            val current = options
            if (current == null) {
                // Once loading has ended with options still null, the body stays empty and only
                // the buttons show.
                if (loading) TaiLoadingIndicator(Modifier.size(40.dp))
            } else Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // The text form wins; the raw number is shown only when remaining_text is null,
                // and the costs below use the same fallback.
                LocalizedText("Осталось сегодня: ${current.remaining_text ?: current.remaining}")
                // Each pair is a model id and its label; the id is what the row stores in model
                // when tapped.
                listOf(
                    "normal" to "Обычное · ${current.normal_cost_text ?: current.normal_cost}",
                    "pro" to "PRO · ${current.pro_cost_text ?: current.pro_cost}",
                ).forEach { (id, label) ->
                    Row(
                        Modifier.fillMaxWidth().selectable(model == id, role = Role.RadioButton) { model = id },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // onClick is null because the whole row is selectable, so a tap anywhere
                        // on it picks the model and the row carries the radio-button role.
                        RadioButton(selected = model == id, onClick = null)
                        LocalizedText(label, Modifier.padding(start = 8.dp))
                    }
                }
                current.message?.let { LocalizedText(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            TextButton(
                onClick = { viewModel.generateImage(model); onDismiss() },
                enabled = options?.can_generate == true && !loading,
            ) { LocalizedText("Создать") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { LocalizedText("Отмена") } },
    )
}

/** The note for this character, at most noteMaxLength characters: saved, deleted or left as it was. */
@Composable
internal fun ChatNoteDialog(viewModel: ChatViewModel, onDismiss: () -> Unit) {
    val note by viewModel.note.collectAsState()
    // While noteLoading is true the field and Save are disabled; Delete and Cancel stay active.
    val loading by viewModel.noteLoading.collectAsState()
    // The field rejects a change that would exceed maxLength as a whole: pasting 30 characters
    // into a 490-character note with a limit of 500 leaves the text as it was, not cut at 500.
    val maxLength by viewModel.noteMaxLength.collectAsState()
    val loadRevision by viewModel.noteLoadRevision.collectAsState()
    // Each load puts the stored note into the field again.
    var text by remember(loadRevision) { mutableStateOf(note) }
    LaunchedEffect(viewModel) { viewModel.loadNote() }
    // Sized by its own margins, as PersonaEditDialog is: under the platform's default dialog width a text
    // field in a dialog window is measured again without end in the Robolectric host.
    AlertDialog(
        onDismissRequest = onDismiss,
        modifier = Modifier.padding(horizontal = 24.dp),
        properties = DialogProperties(usePlatformDefaultWidth = false),
        title = { LocalizedText("Заметка") },
        text = {
            OutlinedTextField(
                value = text,
                onValueChange = { if (it.length <= maxLength) text = it },
                enabled = !loading,
                minLines = 4,
                placeholder = { LocalizedText("Что персонажу помнить в этом чате") },
                supportingText = { LocalizedText("${text.length} / $maxLength") },
            )
        },
        confirmButton = {
            TextButton(onClick = { viewModel.saveNote(text); onDismiss() }, enabled = !loading) { LocalizedText("Сохранить") }
        },
        dismissButton = {
            Row {
                // Delete appears only when the stored note is non-empty; what is typed in the
                // field does not affect it.
                if (note.isNotEmpty()) {
                    TextButton(onClick = { viewModel.deleteNote(); onDismiss() }) { LocalizedText("Удалить") }
                }
                TextButton(onClick = onDismiss) { LocalizedText("Отмена") }
            }
        },
    )
}

/**
 * The saved snapshots of this chat: count and limit, a new one from the thread as it is, and a card per
 * snapshot whose restore is confirmed by the caller through [snapshotToRestore].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ChatSnapshotsSheet(
    viewModel: ChatViewModel,
    chatBusy: Boolean,
    snapshotToRestore: MutableState<SnapshotDto?>,
    onDismiss: () -> Unit,
) {
    val snapshots by viewModel.snapshots.collectAsState()
    val loading by viewModel.isSnapshotsLoading.collectAsState()
    val creating by viewModel.isSnapshotCreating.collectAsState()
    val count by viewModel.snapshotCount.collectAsState()
    val limit by viewModel.snapshotLimit.collectAsState()
    val canCreate by viewModel.canCreateSnapshot.collectAsState()
    // The row content holds the current list, the view model and the restore state, and is built
    // again only when snapshots changes; the LazyColumn calls it per index with its item scope.
    val snapshotItem = remember(snapshots) { SnapshotItem(snapshots, viewModel, snapshotToRestore) }
    LaunchedEffect(viewModel) { viewModel.loadSnapshots() }
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(bottom = 20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            LocalizedText("Кадры", style = MaterialTheme.typography.titleLarge)
            LocalizedText(
                "Сохранено $count из $limit",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            // Creating is blocked while canCreateSnapshot is false, while a creation is in flight,
            // and while the caller reports the chat as busy.
            Button(onClick = viewModel::createSnapshot, enabled = canCreate && !creating && !chatBusy) {
                LocalizedText("Сохранить кадр")
            }
            when {
                // The branches are checked in order: a non-empty list is shown even during a
                // reload, the spinner only when the list is empty, and the empty text only when no
                // load is running.
                snapshots.isNotEmpty() -> LazyColumn(
                    Modifier.heightIn(max = 420.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Rows are keyed by snapshot_id so each row's state follows its snapshot when
                    // the list changes; LazyColumn requires these keys to be unique.
                    items(snapshots.size, key = { snapshots[it].snapshot_id }) { index -> snapshotItem(this, index) }
                }
                loading -> TaiLoadingIndicator(Modifier.size(40.dp).align(Alignment.CenterHorizontally))
                else -> LocalizedText("Кадров пока нет", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}
