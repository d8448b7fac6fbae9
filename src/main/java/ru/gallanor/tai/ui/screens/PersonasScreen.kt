/*
 * Lists the user's personas and lets them be created, edited, activated, deactivated, deleted and
 * given avatars, all through PersonasViewModel. The screen collects three flows from the view
 * model: the personas ViewState, a busy flag and an action error. From those it draws a loading
 * view, an error view with retry, or a lazy list. Local states record which dialog is open:
 * creating, editPersona, or deletePersona. A persona set into one of them opens the edit or delete
 * dialog, and clearing it closes the dialog again. PersonaCard, PersonaAvatar and
 * PersonaEditDialog draw a single persona and its form, and they check busy to turn off their
 * actions while a view-model call is running.
 */
package ru.gallanor.tai.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.launch
import ru.gallanor.tai.data.api.PersonaCreateRequest
import ru.gallanor.tai.data.api.PersonaDto
import ru.gallanor.tai.data.api.PersonaUpdateRequest
import ru.gallanor.tai.data.api.PersonasResponse
import ru.gallanor.tai.ui.components.CharacterArtwork
import ru.gallanor.tai.ui.components.TaiLoadingIndicator
import ru.gallanor.tai.ui.components.TaiTopAppBar
import ru.gallanor.tai.ui.components.resolveDrawerAvatarUrl
import ru.gallanor.tai.ui.localization.LocalizedText
import ru.gallanor.tai.ui.localization.tr
import ru.gallanor.tai.ui.viewmodels.PersonasViewModel
import ru.gallanor.tai.ui.viewmodels.ViewState

/**
 * The user's personas: the list with the active one marked, the limit, create and edit in a dialog
 * (with the avatar for a saved persona), activate / deactivate, and delete after confirmation.
 */
@Composable
fun PersonasScreen(
    onBack: () -> Unit,
    viewModel: PersonasViewModel = viewModel()
) {
    // The screen redraws from personasState each time the view model publishes a new ViewState.
    val personasState by viewModel.personasState.collectAsStateWithLifecycle()
    // Handed to PersonaItem as a State, so each card reads busy itself.
    val busyState = viewModel.busy.collectAsStateWithLifecycle()
    val actionError by viewModel.actionError.collectAsStateWithLifecycle()
    // A non-null editPersona opens the edit dialog for that persona, and a non-null deletePersona
    // opens the delete confirmation. Both are passed to PersonaItem, which can set them.
    val editPersona = remember { mutableStateOf<PersonaDto?>(null) }
    val deletePersona = remember { mutableStateOf<PersonaDto?>(null) }
    // This flag is kept apart from editPersona so the dialog can open with no persona, which puts
    // it in create mode.
    var creating by remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            TaiTopAppBar(
                title = "Персоны",
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = tr("Назад"))
                    }
                }
            )
        }
    ) { innerPadding ->
        when (val state = personasState) {
            is ViewState.Loading -> Box(
                Modifier
                    .fillMaxSize()
                    .padding(innerPadding),
                contentAlignment = Alignment.Center
            ) {
                TaiLoadingIndicator()
            }

            is ViewState.Error -> Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding)
                    .padding(24.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                LocalizedText(state.message, textAlign = TextAlign.Center)
                // Retry runs the view model's load again through LoadPersonasAction.
                Button(onClick = LoadPersonasAction(viewModel), modifier = Modifier.padding(top = 16.dp)) {
                    LocalizedText("Повторить")
                }
            }

            is ViewState.Success -> {
                val personas = state.data.personas
                // The list fills the whole screen and takes the scaffold's insets as content
                // padding, so items can scroll under the bars.
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(
                        start = 16.dp,
                        end = 16.dp,
                        top = innerPadding.calculateTopPadding() + 8.dp,
                        bottom = innerPadding.calculateBottomPadding() + 24.dp
                    ),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // Fixed string keys for the header and empty-state rows keep them apart from
                    // the per-persona keys below.
                    item(key = "limit") {
                        // The header and the create button stay in the list even when the user has
                        // no personas.
                        PersonasLimitHeader(state.data, busyState.value, onCreate = { creating = true })
                    }
                    // The empty-state message is added only when the list from the server is
                    // empty. The header above it still shows the count and the limit.
                    if (personas.isEmpty()) {
                        item(key = "empty") {
                            LocalizedText(
                                "У вас пока нет персон. Создайте первую, чтобы персонажи знали, с кем говорят.",
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(vertical = 32.dp),
                                textAlign = TextAlign.Center,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                    }
                    // Each card is keyed by persona id, so reordering or removing a persona moves
                    // the right card instead of reusing another card's state.
                    items(
                        count = personas.size,
                        key = { personas[it].id },
                        contentType = { NullItemContentType(personas[it]) }
                    ) { index ->
                        PersonaItem(personas, index, viewModel, busyState, editPersona, deletePersona)
                    }
                }
            }
        }
    }

    // editPersona is read once into a local value so the null check and the lookup below work on
    // the same snapshot.
    val editing = editPersona.value
    // With creating true and no editing persona, current stays null and the dialog opens as "Новая
    // персона".
    if (creating || editing != null) {
        // The persona as the list holds it now, so a changed avatar shows while the dialog is open.
        val current = editing?.let { persona ->
            (personasState as? ViewState.Success)?.data?.personas?.firstOrNull { it.id == persona.id } ?: persona
        }
        // busy is passed on, so the dialog's buttons are turned off while a create, update or
        // avatar call is running.
        PersonaEditDialog(
            persona = current,
            busy = busyState.value,
            viewModel = viewModel,
            onDismiss = {
                creating = false
                editPersona.value = null
            }
        )
    }

    // Confirming starts the delete in the view model and closes this dialog at once, without
    // waiting for the result. Any failure comes back through actionError.
    deletePersona.value?.let { persona ->
        AlertDialog(
            onDismissRequest = { deletePersona.value = null },
            title = { LocalizedText("Удалить персону?") },
            text = { LocalizedText("«${persona.name}» будет удалена вместе с аватаром.") },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.delete(persona.id)
                    deletePersona.value = null
                }) { LocalizedText("Удалить") }
            },
            dismissButton = {
                TextButton(onClick = { deletePersona.value = null }) { LocalizedText("Отмена") }
            }
        )
    }

    // Action failures from any of the view-model calls show here as one dialog until the user
    // dismisses it.
    actionError?.let { message ->
        val dismiss = remember(viewModel) { DismissActionErrorAction(viewModel) }
        AlertDialog(
            onDismissRequest = dismiss,
            text = { LocalizedText(message) },
            confirmButton = { TextButton(onClick = dismiss) { LocalizedText("Понятно") } }
        )
    }
}

/**
 * Shows the explanation line, the "count of limit" line and the create button. can_create, count
 * and limit are taken from the server response as they are.
 */
@Composable
private fun PersonasLimitHeader(personas: PersonasResponse, busy: Boolean, onCreate: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        LocalizedText(
            "Активная персона рассказывает персонажам, кто вы в ролевой игре.",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            LocalizedText(
                "Персон: ${personas.count} из ${personas.limit}",
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.weight(1f)
            )
            // Create is turned off both at the limit and while another action is busy.
            Button(onClick = onCreate, enabled = personas.can_create && !busy) {
                Icon(Icons.Default.Add, contentDescription = null)
                Spacer(Modifier.width(8.dp))
                LocalizedText("Создать")
            }
        }
        // The limit warning follows can_create, not a comparison of count and limit in the app.
        if (!personas.can_create) {
            LocalizedText(
                "Достигнут лимит персон",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.error
            )
        }
    }
}

/** One persona: avatar, name, active mark, details, and its actions; every action waits while [busy]. */
@Composable
internal fun PersonaCard(
    persona: PersonaDto,
    busy: Boolean,
    onActivate: () -> Unit,
    onDeactivate: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit
) {
    // The active persona is drawn on the primaryContainer colour so it stands out in the list.
    ElevatedCard(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.extraLarge,
        colors = if (persona.is_active) {
            CardDefaults.elevatedCardColors(containerColor = MaterialTheme.colorScheme.primaryContainer)
        } else {
            CardDefaults.elevatedCardColors()
        }
    ) {
        Column(Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                PersonaAvatar(persona)
                Spacer(Modifier.width(16.dp))
                Column(Modifier.weight(1f)) {
                    Text(
                        persona.name,
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    if (persona.is_active) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(
                                Icons.Default.CheckCircle,
                                contentDescription = null,
                                tint = MaterialTheme.colorScheme.primary,
                                modifier = Modifier.size(16.dp)
                            )
                            Spacer(Modifier.width(4.dp))
                            LocalizedText(
                                "Активна",
                                style = MaterialTheme.typography.labelLarge,
                                color = MaterialTheme.colorScheme.primary
                            )
                        }
                    }
                    // Age, traits and preferences are optional and get a line only when non-null.
                    // Blank descriptions are hidden by the check below.
                    persona.age?.let {
                        LocalizedText("Возраст: $it", style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
            if (persona.description.isNotBlank()) {
                Text(
                    persona.description,
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 4,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(top = 12.dp)
                )
            }
            persona.traits?.let {
                LocalizedText("Черты: $it", style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(top = 4.dp))
            }
            persona.preferences?.let {
                LocalizedText("Предпочтения: $it", style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(top = 4.dp))
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Only one of the activate and deactivate buttons shows, chosen by is_active.
                if (persona.is_active) {
                    OutlinedButton(onClick = onDeactivate, enabled = !busy) { LocalizedText("Отключить") }
                } else {
                    Button(onClick = onActivate, enabled = !busy) { LocalizedText("Сделать активной") }
                }
                // The weighted spacer pushes the edit and delete icons to the end of the row.
                Spacer(Modifier.weight(1f))
                IconButton(onClick = onEdit, enabled = !busy) {
                    Icon(Icons.Default.Edit, contentDescription = tr("Изменить"))
                }
                IconButton(onClick = onDelete, enabled = !busy) {
                    Icon(Icons.Default.Delete, contentDescription = tr("Удалить"))
                }
            }
        }
    }
}

/** The avatar the server serves for the persona, or its initial on a coloured circle. */
@Composable
private fun PersonaAvatar(persona: PersonaDto) {
    // The persona id as a string is used as the artwork's id, and the thumbnail URL goes through
    // resolveDrawerAvatarUrl before it is loaded.
    CharacterArtwork(
        characterId = persona.id.toString(),
        name = persona.name,
        imageUrl = resolveDrawerAvatarUrl(persona.avatar_thumbnail_url),
        modifier = Modifier
            .size(72.dp)
            .clip(CircleShape)
    )
}

/**
 * Creates a persona when [persona] is null, else edits it; a saved persona also gets its avatar
 * here, picked as an image document and uploaded at once. The dialog closes once the save is done.
 */
@Composable
private fun PersonaEditDialog(
    persona: PersonaDto?,
    busy: Boolean,
    viewModel: PersonasViewModel,
    onDismiss: () -> Unit
) {
    // These remembers have no key. When the list refreshes the persona, for example after an
    // avatar upload, the avatar changes but the text already typed is kept.
    var name by remember { mutableStateOf(persona?.name.orEmpty()) }
    var description by remember { mutableStateOf(persona?.description.orEmpty()) }
    var age by remember { mutableStateOf(persona?.age.orEmpty()) }
    var traits by remember { mutableStateOf(persona?.traits.orEmpty()) }
    var preferences by remember { mutableStateOf(persona?.preferences.orEmpty()) }
    // This holds only avatar-upload failures and is shown inside the dialog. An empty string means
    // there is no error.
    val avatarError = remember { mutableStateOf("") }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The picker result is ignored for a new persona or when the user cancels. Avatars can only be
    // set on a persona that already has an id.
    val pickAvatar = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null && persona != null) {
            avatarError.value = ""
            // The upload runs in the dialog's coroutine scope. The encoded image is passed to
            // updateAvatar with an empty completion, and any failure text goes into avatarError.
            scope.launch {
                uploadAvatar(context, uri, { base64 -> viewModel.updateAvatar(persona.id, base64) {} }, avatarError)
            }
        }
    }

    // Sized by its own margins rather than the platform's default dialog width: under that width a
    // text field in a dialog window is measured again without end in the Robolectric host the app's
    // tests and start command run in.
    AlertDialog(
        onDismissRequest = onDismiss,
        modifier = Modifier.padding(horizontal = 24.dp),
        properties = DialogProperties(usePlatformDefaultWidth = false),
        title = { LocalizedText(if (persona == null) "Новая персона" else "Изменить персону") },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The avatar row is shown only when editing a saved persona.
                if (persona != null) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        PersonaAvatar(persona)
                        Spacer(Modifier.width(12.dp))
                        Column {
                            TextButton(
                                onClick = { pickAvatar.launch(arrayOf("image/jpeg", "image/png", "image/webp")) },
                                enabled = !busy
                            ) { LocalizedText("Загрузить аватар") }
                            // Delete avatar is offered only when the persona has an avatar_id. It
                            // acts straight away and does not wait for the form to be saved.
                            if (persona.avatar_id != null) {
                                TextButton(onClick = { viewModel.deleteAvatar(persona.id) }, enabled = !busy) {
                                    LocalizedText("Удалить аватар")
                                }
                            }
                        }
                    }
                    if (avatarError.value.isNotEmpty()) {
                        LocalizedText(
                            avatarError.value,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.error
                        )
                    }
                }
                // Name is the only required field. The confirm button stays off while it is blank.
                OutlinedTextField(name, { name = it }, label = { LocalizedText("Имя") }, singleLine = true)
                OutlinedTextField(description, { description = it }, label = { LocalizedText("Описание") }, minLines = 2)
                OutlinedTextField(age, { age = it }, label = { LocalizedText("Возраст") }, singleLine = true)
                OutlinedTextField(traits, { traits = it }, label = { LocalizedText("Черты характера") })
                OutlinedTextField(preferences, { preferences = it }, label = { LocalizedText("Предпочтения") })
            }
        },
        confirmButton = {
            TextButton(
                enabled = !busy && name.isNotBlank(),
                onClick = {
                    // A new persona leaves blank optional fields out; an edit sends them blank, which clears them.
                    if (persona == null) {
                        // Fields are trimmed, so "  Ann " is saved as "Ann", and optional fields
                        // that are blank after trimming become null. onDismiss is passed as the
                        // completion callback.
                        viewModel.create(
                            PersonaCreateRequest(
                                name = name.trim(),
                                description = description.trim(),
                                age = age.trim().ifBlank { null },
                                traits = traits.trim().ifBlank { null },
                                preferences = preferences.trim().ifBlank { null }
                            ),
                            onDismiss
                        )
                    } else {
                        // The id comes from the persona the dialog was opened with. Age typed as "
                        // " is sent as "".
                        viewModel.update(
                            persona.id,
                            PersonaUpdateRequest(
                                name = name.trim(),
                                description = description.trim(),
                                age = age.trim(),
                                traits = traits.trim(),
                                preferences = preferences.trim()
                            ),
                            onDismiss
                        )
                    }
                }
            ) { LocalizedText("Сохранить") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { LocalizedText("Отмена") } }
    )
}
