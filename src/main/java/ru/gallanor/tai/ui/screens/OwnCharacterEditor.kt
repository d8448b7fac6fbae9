/*
 * Shows an edit form for a character the user already owns and hands the result back through
 * onFinished. Every field lives in its own MutableState, seeded from the character passed in. On
 * each recomposition those fields are checked against CharacterCreationRules and compared with the
 * character to work out `valid` and `hasChanges`. Those two flags decide whether the save button
 * is enabled, and together with busy and showExitDialog they feed the close and save actions.
 * saveCharacter holds the save path: it sets busy and clears the error, runs saveCharacterEdits on
 * the IO dispatcher, and then either finishes with true or shows the failure text in the form.
 */
package ru.gallanor.tai.ui.screens

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.gallanor.tai.data.api.CharacterTagDto
import ru.gallanor.tai.data.api.RetrofitClient
import ru.gallanor.tai.data.api.TaiApi
import ru.gallanor.tai.ui.components.TaiLoadingIndicator
import ru.gallanor.tai.ui.components.TaiTopAppBar
import ru.gallanor.tai.ui.localization.LocalizedText
import ru.gallanor.tai.ui.localization.tr
import ru.gallanor.tai.util.toUserMessage

/**
 * Edits one's own character: name, instructions, first message, categories and banner. onFinished(true)
 * after a save, onFinished(false) when closed unsaved. Used by the character profile and the services
 * screen's own characters.
 */
@Composable
fun OwnCharacterEditor(character: EditableOwnCharacter, onFinished: (Boolean) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val api = RetrofitClient.api
    // Keyed on character, so passing a different character starts these fields over from its
    // values. busy, error, showExitDialog and tags below have no key and keep their values across
    // that change.
    val name = remember(character) { mutableStateOf(character.name) }
    val prompt = remember(character) { mutableStateOf(character.prompt) }
    val greeting = remember(character) { mutableStateOf(character.startMessage) }
    // Kept as a list of tag ids, which TagChips adds to or removes from in place.
    val selectedTagIds = remember(character) { mutableStateOf(character.tagIds) }
    // A non-null value means the user has picked a new image in this session. The original banner
    // is known only through character.bannerId.
    val selectedBannerUri = remember(character) { mutableStateOf<String?>(null) }
    val removeBanner = remember(character) { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    val showExitDialog = remember { mutableStateOf(false) }
    val tags = remember { mutableStateOf<List<CharacterTagDto>>(emptyList()) }

    LaunchedEffect(Unit) {
        // If loading fails, tags stays empty and the categories section below is never shown, so
        // the editor still works without them.
        runCatching { loadCharacterTags(api) }.onSuccess { tags.value = it.tags }
    }

    val nameError = CharacterCreationRules.nameError(name.value)
    val promptError = CharacterCreationRules.promptError(prompt.value)
    val greetingError = CharacterCreationRules.greetingError(greeting.value)
    val valid = nameError == null && promptError == null && greetingError == null
    // This is list equality, so order matters. Starting from [3, 7], unselecting 3 and selecting
    // it again gives [7, 3], which still counts as a change.
    val hasChanges = name.value != character.name || prompt.value != character.prompt ||
        greeting.value != character.startMessage || selectedTagIds.value != character.tagIds ||
        selectedBannerUri.value != null || removeBanner.value
    // The same close action is used for the back gesture and the close icon, so both go through
    // the unsaved-changes check.
    val close = requestCloseAction(hasChanges, onFinished, busy, showExitDialog)
    val save = saveAction(
        valid, hasChanges, scope, busy, onFinished, error, api, character, context,
        name, prompt, greeting, selectedTagIds, selectedBannerUri, removeBanner,
    )
    // Cancelling the picker gives a null uri, and the current choice is left alone. A picked image
    // clears any pending banner removal, so the new image wins.
    val pickBanner = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            selectedBannerUri.value = uri.toString()
            removeBanner.value = false
        }
    }
    BackHandler(onBack = close)

    Scaffold(
        topBar = {
            TaiTopAppBar(
                title = "Редактирование",
                navigationIcon = {
                    IconButton(onClick = close) { Icon(Icons.Default.Close, contentDescription = tr("Закрыть")) }
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            EditorField(name, "Имя персонажа", nameError, minLines = 1)
            EditorField(prompt, "Характер и инструкции", promptError, minLines = 4)
            EditorField(greeting, "Первое сообщение", greetingError, minLines = 3)
            if (tags.value.isNotEmpty()) {
                LocalizedText("Категории", style = MaterialTheme.typography.titleSmall)
                TagChips(tags.value, selectedTagIds)
            }
            LocalizedText("Баннер", style = MaterialTheme.typography.titleSmall)
            // Example: with bannerId non-null, nothing picked and removeBanner false, the label
            // reads as loaded and both buttons show. After "Убрать", removeBanner is true and
            // hasBanner becomes false.
            val hasBanner = selectedBannerUri.value != null || (character.bannerId != null && !removeBanner.value)
            LocalizedText(
                when {
                    selectedBannerUri.value != null -> "Выбрано новое изображение"
                    hasBanner -> "Баннер загружен"
                    else -> "Без баннера"
                },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = { pickBanner.launch("image/*") }, enabled = !busy.value) {
                    LocalizedText(if (hasBanner) "Заменить" else "Выбрать изображение")
                }
                if (hasBanner) {
                    OutlinedButton(
                        onClick = {
                            selectedBannerUri.value = null
                            removeBanner.value = character.bannerId != null
                        },
                        enabled = !busy.value,
                    ) { LocalizedText("Убрать") }
                }
            }
            if (error.value.isNotEmpty()) LocalizedText(error.value, color = MaterialTheme.colorScheme.error)
            // While a save runs, the save button is swapped for the loading indicator, so it
            // cannot be pressed again.
            if (busy.value) {
                TaiLoadingIndicator()
            } else {
                Button(onClick = save, enabled = valid && hasChanges, modifier = Modifier.fillMaxWidth()) {
                    LocalizedText("Сохранить")
                }
            }
        }
    }

    if (showExitDialog.value) {
        // Dismissing the dialog or choosing "Остаться" only hides it. Only the confirm button
        // leaves, with false.
        AlertDialog(
            onDismissRequest = { showExitDialog.value = false },
            title = { LocalizedText("Выйти без сохранения?") },
            text = { LocalizedText("Изменения персонажа не сохранятся.") },
            confirmButton = {
                TextButton(onClick = {
                    showExitDialog.value = false
                    onFinished(false)
                }) { LocalizedText("Выйти") }
            },
            dismissButton = { TextButton(onClick = { showExitDialog.value = false }) { LocalizedText("Остаться") } },
        )
    }
}

/** The categories as chips: a click selects or unselects one, then onChange runs. Also the creation flow's. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun TagChips(tags: List<CharacterTagDto>, selectedTagIds: MutableState<List<Int>>, onChange: () -> Unit = {}) {
    // Chips wrap onto new lines. Whether a chip is selected is read from selectedTagIds on each
    // recomposition.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        tags.forEach { tag ->
            val selected = tag.id in selectedTagIds.value
            FilterChip(
                selected = selected,
                onClick = {
                    selectedTagIds.value = if (selected) selectedTagIds.value - tag.id else selectedTagIds.value + tag.id
                    onChange()
                },
                label = { LocalizedText(tag.name) },
            )
        }
    }
}

@Composable
private fun EditorField(value: MutableState<String>, label: String, error: String?, minLines: Int) {
    // A field is single-line only when minLines is 1. Supporting text and the error colour appear
    // only while error is non-null.
    OutlinedTextField(
        value = value.value,
        onValueChange = { value.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { LocalizedText(label) },
        isError = error != null,
        supportingText = error?.let { { LocalizedText(it) } },
        singleLine = minLines == 1,
        minLines = minLines,
    )
}

/**
 * Saves through saveCharacterEdits when the fields are valid; with nothing changed it only closes. A
 * failure stays in the editor as its message.
 */
fun saveCharacter(
    valid: Boolean,
    hasChanges: Boolean,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    onFinished: (Boolean) -> Unit,
    error: MutableState<String>,
    api: TaiApi,
    character: EditableOwnCharacter,
    context: Context,
    name: MutableState<String>,
    prompt: MutableState<String>,
    greeting: MutableState<String>,
    selectedTagIds: MutableState<List<Int>>,
    selectedBannerUri: MutableState<String?>,
    removeBanner: MutableState<Boolean>,
) {
    // Returning while busy keeps a second tap from starting a second save.
    if (!valid || busy.value) return
    if (!hasChanges) {
        // With nothing changed, this ends the same way as closing unsaved, with false.
        onFinished(false)
        return
    }
    // busy is set before the coroutine starts, so the loading indicator shows at once and any new
    // call stops at the check above.
    busy.value = true
    error.value = ""
    scope.launch {
        try {
            withContext(Dispatchers.IO) {
                // The field states are passed in as they are, so the save reads their values at
                // the moment it runs on the IO dispatcher.
                saveCharacterEdits(api, character, context, name, prompt, greeting, selectedTagIds, selectedBannerUri, removeBanner)
            }
            // This line is reached only when saveCharacterEdits returned without throwing.
            onFinished(true)
        } catch (e: Exception) {
            // The message is shown in the form's error line, and the editor stays open with the
            // user's edits intact.
            error.value = e.toUserMessage("Не удалось сохранить персонажа")
        } finally {
            // finally clears busy on both success and failure, so the save button comes back after
            // an error.
            busy.value = false
        }
    }
}
