/*
 * Runs the whole creation flow as one composable whose state lives in remembered holders: the
 * draft, the current step, per-field errors, a page error, a busy flag and the created id. Those
 * holders are handed to RequestCloseAction and GoBackAction, so close and back read and change the
 * same state the screen renders. The next action validates the current step and advances it. On
 * the last step it sends the create request, clears the stored draft, then uploads the banner if
 * one was chosen. DraftField and ReviewLine draw the text steps and the review rows.
 */
package ru.gallanor.tai.ui.screens

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import ru.gallanor.tai.data.api.CharacterTagDto
import ru.gallanor.tai.data.api.RetrofitClient
import ru.gallanor.tai.data.local.CharacterCreationDraft
import ru.gallanor.tai.data.local.CharacterCreationDraftStore
import ru.gallanor.tai.ui.components.TaiLoadingIndicator
import ru.gallanor.tai.ui.components.TaiTopAppBar
import ru.gallanor.tai.ui.localization.LocalizedText
import ru.gallanor.tai.util.toUserMessage

/**
 * Creating one's own character: an introduction, then five steps (name, instructions, first message,
 * banner and categories, review), each checked by CharacterCreationRules before the next. Every change
 * is kept at once in the user's draft (CharacterCreationDraftStore), so the flow reopens where it was
 * left. onFinished(true) once the character is created, onFinished(false) when left before.
 */
@Composable
fun CharacterCreationFlowScreen(userId: Long, onFinished: (Boolean) -> Unit, onOpenCharacter: (String) -> Unit) {
    // Needed to read the chosen banner's bytes after the character is created.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val api = RetrofitClient.api
    // Read from the store once on entering the composition, then changed only through draft.value.
    val draft = remember { mutableStateOf(CharacterCreationDraftStore.get(userId)) }
    // Starts at the step saved in the draft, so a reopened flow resumes where it was left.
    val currentStep = remember { mutableIntStateOf(draft.value.step) }
    // Keys used by the screen are "name", "prompt" and "greeting". They are filled from
    // CharacterCreationRules.errorsForStep.
    val fieldErrors = remember { mutableStateMapOf<String, String>() }
    val pageError = remember { mutableStateOf<String?>(null) }
    // Guards next against a second create while one is running, and disables the bottom buttons.
    val busy = remember { mutableStateOf(false) }
    // Once set, the screen shows the success view and the draft is no longer written back to the
    // store.
    val createdCharacterId = remember { mutableStateOf<String?>(null) }
    // One key per character being created, so a retried request cannot create it twice.
    val createOperationKey = remember { mutableStateOf(UUID.randomUUID().toString()) }
    // TagChips writes this list, and its callback copies it into the draft so the selection is
    // saved too.
    val selectedTagIds = remember { mutableStateOf(draft.value.tagIds) }
    val showExitDialog = remember { mutableStateOf(false) }
    val showDeleteDraftDialog = remember { mutableStateOf(false) }
    // Stays empty until loadCharacterTags succeeds.
    val tags = remember { mutableStateOf<List<CharacterTagDto>>(emptyList()) }
    val tagMessage = remember { mutableStateOf<String?>(null) }
    val suggestedTag = remember { mutableStateOf("") }

    // Runs once per entry into the composition. A failed load is swallowed and leaves tags empty,
    // so no categories are offered.
    LaunchedEffect(Unit) {
        runCatching { loadCharacterTags(api) }.onSuccess { tags.value = it.tags }
    }
    // Keyed on the draft, so every new draft value set on this screen is saved to the store, until
    // a character has been created.
    LaunchedEffect(draft.value) {
        if (createdCharacterId.value == null) CharacterCreationDraftStore.save(userId, draft.value)
    }

    // Remembered once and holding the same state objects the screen uses, so it sees their current
    // values when invoked.
    val close = remember { RequestCloseAction(onFinished, busy, createdCharacterId, draft, showExitDialog) }
    val back = remember {
        GoBackAction(onFinished, busy, currentStep, fieldErrors, pageError, draft, createdCharacterId, showExitDialog)
    }
    // The system back gesture takes the same path as the on-screen back button.
    BackHandler(onBack = back)
    // A null uri (the picker closed with nothing chosen) leaves the current banner as it was.
    val pickBanner = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) draft.value = draft.value.copy(bannerUri = uri.toString())
    }
    // The step is read once per composition. next and the content below use this snapshot.
    val step = currentStep.intValue

    val next: () -> Unit = next@{
        val errors = CharacterCreationRules.errorsForStep(step, draft.value)
        // The error map is replaced on every attempt, so fields fixed since the last try lose
        // their old errors.
        fieldErrors.clear()
        fieldErrors.putAll(errors)
        // Errors block the step change. busy stops a second create from starting during the first.
        if (errors.isNotEmpty() || busy.value) return@next
        // Steps 0–4 only advance, for example from 2 to 3. The step is written into the draft as
        // well, so the saved draft reopens on the new step.
        if (step < 5) {
            currentStep.intValue = step + 1
            draft.value = draft.value.copy(step = step + 1)
            return@next
        }
        // Step 5 is the review. Passing it sends the create request.
        busy.value = true
        pageError.value = null
        scope.launch {
            try {
                // createOperationKey is remembered and not renewed after a failure, so a retry
                // sends the same key.
                val created = createOwnCharacter(api, createOperationKey, draft, selectedTagIds)
                // The new id is read from the "character" map in the response.
                val characterId = mapValue(created, "character")?.get("id").toString()
                // The draft is cleared as soon as the character exists, before the optional banner
                // upload.
                CharacterCreationDraftStore.clear(userId)
                // A banner upload failure only sets pageError. The character still counts as
                // created and the success view follows.
                draft.value.bannerUri?.let { uri ->
                    try {
                        val encoded = readBannerBase64(context, Uri.parse(uri))
                        updateOwnCharacterBanner(api, characterId, encoded)
                    } catch (e: CancellationException) {
                        // Cancellation is rethrown so leaving the screen stops the coroutine
                        // instead of showing it as an error.
                        throw e
                    } catch (e: Exception) {
                        pageError.value = e.toUserMessage("Персонаж создан, но баннер не загрузился")
                    }
                }
                // Set after the banner attempt, so any banner error is already in pageError when
                // the success view appears.
                createdCharacterId.value = characterId
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // On failure the flow stays on the review step with the error shown there. finally
                // resets busy so the user can retry.
                pageError.value = e.toUserMessage("Не удалось создать персонажа")
            } finally {
                busy.value = false
            }
        }
    }

    Scaffold(
        topBar = {
            TaiTopAppBar(title = "Новый персонаж", navigationIcon = { IconButton(onClick = close) { CloseIcon() } })
        },
        bottomBar = {
            if (step > 0 && createdCharacterId.value == null) {
                // The bar is shown only on steps 1–5 and only before the character is created.
                Row(
                    modifier = Modifier.fillMaxWidth().padding(16.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    OutlinedButton(onClick = back, enabled = !busy.value) { BackButtonLabel() }
                    Spacer(modifier = Modifier.weight(1f))
                    // The spinner replaces the next button while a request runs.
                    if (busy.value) {
                        TaiLoadingIndicator()
                    } else {
                        Button(onClick = next) { LocalizedText(if (step == 5) "Создать" else "Далее") }
                    }
                }
            }
        },
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The success view replaces all step content and offers opening the new character or
            // returning to the list.
            val createdId = createdCharacterId.value
            if (createdId != null) {
                LocalizedText("Персонаж создан", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                LocalizedText(
                    "«${draft.value.name.trim()}» — среди ваших персонажей. Опубликуйте его, когда будете готовы.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // Here pageError can only hold the banner upload message.
                pageError.value?.let { LocalizedText(it, color = MaterialTheme.colorScheme.error) }
                Button(onClick = { onOpenCharacter(createdId) }, modifier = Modifier.fillMaxWidth()) { OpenCharacterButtonLabel() }
                OutlinedButton(onClick = { onFinished(true) }, modifier = Modifier.fillMaxWidth()) { MyCharactersButtonLabel() }
                return@Column
            }
            // Step 0 is the introduction. Its button runs the same next action as the bottom bar.
            if (step == 0) {
                CharacterCreationHeader()
                Button(onClick = next, modifier = Modifier.fillMaxWidth()) {
                    LocalizedText(if (draft.value.hasContent()) "Продолжить" else "Начать")
                }
                // Starting over is offered only when the draft already holds something, through
                // the delete dialog.
                if (draft.value.hasContent()) {
                    OutlinedButton(onClick = { showDeleteDraftDialog.value = true }, modifier = Modifier.fillMaxWidth()) {
                        StartOverButtonLabel()
                    }
                }
                return@Column
            }
            LocalizedText("Шаг $step из 5", style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.primary)
            // Progress is step / 5, for example step 2 fills 0.4 of the bar.
            LinearProgressIndicator(progress = { step / 5f }, modifier = Modifier.fillMaxWidth())
            when (step) {
                // Each edit writes the draft and drops that field's error, so the message
                // disappears as the user types.
                1 -> DraftField(draft.value.name, fieldErrors["name"], 1, { CharacterNameLabel() }, { MoonArchivistText() }) {
                    draft.value = draft.value.copy(name = it)
                    fieldErrors.remove("name")
                }
                2 -> DraftField(draft.value.prompt, fieldErrors["prompt"], 6, { CharacterAndInstructionsLabel() }, { MoonDescriptionText() }) {
                    draft.value = draft.value.copy(prompt = it)
                    fieldErrors.remove("prompt")
                }
                // The greeting error key belongs to the startMessage field.
                3 -> DraftField(draft.value.startMessage, fieldErrors["greeting"], 4, { FirstMessageLabel() }, { StarLampsText() }) {
                    draft.value = draft.value.copy(startMessage = it)
                    fieldErrors.remove("greeting")
                }
                4 -> {
                    LocalizedText("Баннер", style = MaterialTheme.typography.titleSmall)
                    // Without a banner the picker card is shown. With one, a placeholder surface
                    // marks that an image is chosen, rather than a preview of the image.
                    if (draft.value.bannerUri == null) {
                        Card(onClick = { pickBanner.launch("image/*") }, modifier = Modifier.fillMaxWidth()) { PhotoPickerCard() }
                    } else {
                        Surface(
                            modifier = Modifier.fillMaxWidth().height(190.dp),
                            shape = RoundedCornerShape(16.dp),
                            color = MaterialTheme.colorScheme.primaryContainer,
                        ) { SelectedCheckBox() }
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            OutlinedButton(onClick = { pickBanner.launch("image/*") }) { ReplaceImageButtonLabel() }
                            OutlinedButton(onClick = { draft.value = draft.value.copy(bannerUri = null) }) { RemoveImageButtonLabel() }
                        }
                    }
                    LocalizedText("Категории", style = MaterialTheme.typography.titleSmall)
                    // The selection is copied into the draft so it is saved and survives
                    // reopening.
                    TagChips(tags.value, selectedTagIds) { draft.value = draft.value.copy(tagIds = selectedTagIds.value) }
                    OutlinedTextField(
                        value = suggestedTag.value,
                        onValueChange = { suggestedTag.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { LocalizedText("Своя категория") },
                        singleLine = true,
                    )
                    // Sends the trimmed text. The button is disabled while the field is blank, and
                    // the result appears in tagMessage.
                    TextButton(
                        onClick = { scope.launch { submitCharacterTag(tagMessage, api, suggestedTag.value.trim(), "") } },
                        enabled = suggestedTag.value.isNotBlank(),
                    ) { LocalizedText("Предложить категорию") }
                    tagMessage.value?.let { LocalizedText(it, color = MaterialTheme.colorScheme.onSurfaceVariant) }
                }
                else -> {
                    // The review shows the field errors left by the last errorsForStep call.
                    ReviewLine("Имя персонажа", draft.value.name.trim(), fieldErrors["name"])
                    ReviewLine("Характер и инструкции", draft.value.prompt.trim(), fieldErrors["prompt"])
                    ReviewLine("Первое сообщение", draft.value.startMessage.trim(), fieldErrors["greeting"])
                    ReviewLine("Баннер", if (draft.value.bannerUri == null) "Без баннера" else "Изображение выбрано", null)
                    ReviewLine(
                        "Категории",
                        tags.value.filter { it.id in selectedTagIds.value }.joinToString(", ") { it.name }.ifEmpty { "Не выбраны" },
                        null,
                    )
                    pageError.value?.let { LocalizedText(it, color = MaterialTheme.colorScheme.error) }
                }
            }
        }
    }

    // The else-if makes the delete dialog replace the exit dialog while showExitDialog stays true.
    // Its confirm button reads that flag to decide whether to leave the flow.
    if (showDeleteDraftDialog.value) {
        AlertDialog(
            onDismissRequest = { showDeleteDraftDialog.value = false },
            icon = { DeleteDraftIcon() },
            title = { DeleteDraftConfirmText() },
            text = { DeleteDraftDescription() },
            confirmButton = {
                TextButton(onClick = {
                    CharacterCreationDraftStore.clear(userId)
                    draft.value = CharacterCreationDraft()
                    selectedTagIds.value = emptyList()
                    currentStep.intValue = 0
                    fieldErrors.clear()
                    showDeleteDraftDialog.value = false
                    // Deleting from the exit dialog leaves the flow; from the introduction it starts over.
                    if (showExitDialog.value) {
                        showExitDialog.value = false
                        // Leaving after deletion reports that no character was created.
                        onFinished(false)
                    }
                }) { DeleteButtonLabel() }
            },
            dismissButton = { TextButton(onClick = { showDeleteDraftDialog.value = false }) { CancelButtonLabel() } },
        )
    } else if (showExitDialog.value) {
        // The draft is already saved on every change, so confirming only leaves with
        // onFinished(false).
        AlertDialog(
            onDismissRequest = { showExitDialog.value = false },
            icon = { SaveIcon() },
            title = { ExitConfirmText() },
            text = { DraftSavedText() },
            confirmButton = {
                TextButton(onClick = {
                    showExitDialog.value = false
                    onFinished(false)
                }) { SaveAndExitButtonLabel() }
            },
            dismissButton = {
                Row {
                    // This opens the delete dialog in place of this one, because of the else-if
                    // above.
                    TextButton(onClick = { showDeleteDraftDialog.value = true }) { DeleteDraftButtonLabel() }
                    TextButton(onClick = { showExitDialog.value = false }) { StayButtonLabel() }
                }
            },
        )
    }
}

/**
 * A text field for one draft string. minLines of 1 makes it single-line, and a non-null error
 * marks the field and is shown below it.
 */
@Composable
private fun DraftField(
    value: String,
    error: String?,
    minLines: Int,
    label: @Composable () -> Unit,
    placeholder: @Composable () -> Unit,
    onValueChange: (String) -> Unit,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = label,
        placeholder = placeholder,
        isError = error != null,
        supportingText = error?.let { { LocalizedText(it) } },
        singleLine = minLines == 1,
        minLines = minLines,
    )
}

/**
 * A labelled value on the review step. Long values are cut at four lines, and an error, if
 * present, is shown under the value.
 */
@Composable
private fun ReviewLine(title: String, value: String, error: String?) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        LocalizedText(title, style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.primary)
        LocalizedText(value, maxLines = 4)
        error?.let { LocalizedText(it, color = MaterialTheme.colorScheme.error) }
    }
}
