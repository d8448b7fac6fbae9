/*
 * Builds the services screen: a scrollable tab row of sections, filtered by server feature flags,
 * over the selected section's content. Each section's content is loaded as an untyped map and
 * handed to a section composable. Loading is driven by two keys, the selected section id and a
 * reload counter. Actions go through runAction, which marks the screen busy, awaits the call,
 * bumps the counter to refetch and shows failures in a snackbar. Publishing and deleting own
 * characters need a confirmation dialog first. While open, the own-character editor and the
 * creation flow replace the whole screen. Helpers at the end read nested maps, lists and numbers
 * from Gson-parsed maps, falling back to defaults instead of throwing.
 */
package ru.gallanor.tai.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.PrimaryScrollableTabRow
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Tab
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import ru.gallanor.tai.data.api.RetrofitClient
import ru.gallanor.tai.data.local.SessionManager
import ru.gallanor.tai.ui.components.TaiEmptyState
import ru.gallanor.tai.ui.components.TaiLoadingState
import ru.gallanor.tai.ui.components.TaiTopAppBar
import ru.gallanor.tai.ui.localization.LocalizedText
import ru.gallanor.tai.ui.localization.tr
import ru.gallanor.tai.util.toUserMessage

/** The services' sections; a tab shows unless bootstrap's features switch its capability off. */
private val serviceTabs = listOf(
    ServiceTab("favorites", "Избранное", "favorites"),
    ServiceTab("characters", "Свои персонажи", "own_characters"),
    ServiceTab("profiles", "Пользователи", "profiles"),
    ServiceTab("wallet", "Кошелёк", "wallet"),
    ServiceTab("duo", "ULTRA Duo", "ultra_duo"),
    ServiceTab("p2p", "P2P RP", "p2p"),
)

/**
 * A tab is hidden only when its capability maps to exactly false; missing keys keep it. For
 * example, {"wallet": false} hides only the wallet tab, and an empty map shows all six.
 */
private fun visibleServiceTabs(features: Map<String, Boolean>) = serviceTabs.filter { features[it.capability] != false }

/**
 * The services: a tab per section, opened at initialSection; each section's content is loadServicesContent's
 * map. Favourites open a chat or are removed; one's own characters are listed or gridded, searched, chatted
 * with, edited in the own-character editor, published or deleted after a confirmation, and created in the
 * creation flow.
 */
@Composable
fun ServicesScreen(
    initialSection: String,
    sessionManager: SessionManager,
    onBack: () -> Unit,
    onStartChat: (String) -> Unit,
    onAvatarClick: (String) -> Unit,
) {
    // The shared Retrofit API instance is captured once per composition and passed to the loaders
    // and actions below.
    val api = RetrofitClient.api
    val scope = rememberCoroutineScope()
    // initialSection only seeds the first composition; after recreation the saved section wins.
    val selected = rememberSaveable { mutableStateOf(initialSection) }
    val profileMode = rememberSaveable { mutableStateOf("random") }
    val query = rememberSaveable { mutableStateOf("") }
    // Features, content and errors use plain remember, so after a configuration change they start
    // empty and are loaded again.
    val features = remember { mutableStateOf<Map<String, Boolean>>(emptyMap()) }
    // Null means "loading": the content area shows a spinner until a load succeeds or fails.
    val content = remember { mutableStateOf<Map<String, Any?>?>(null) }
    val loadError = remember { mutableStateOf<String?>(null) }
    // Bumping this counter restarts the load effect; retries, successful actions, editor saves and
    // finished creations all do so.
    val reloadKey = remember { mutableIntStateOf(0) }
    // True while a runAction call is in flight; sections receive it to disable their action
    // buttons.
    val busy = remember { mutableStateOf(false) }
    // A non-null value shows the confirmation dialog; its action runs only when confirmed.
    val pendingConfirmation = remember { mutableStateOf<PendingConfirmation?>(null) }
    val snackbarHostState = remember { SnackbarHostState() }
    val ownSearch = rememberSaveable { mutableStateOf("") }
    val isListView = rememberSaveable { mutableStateOf(true) }
    val creating = rememberSaveable { mutableStateOf(false) }
    // A non-null value replaces the whole screen with the editor; it is not saveable, so the
    // editor closes on recreation.
    val editingCharacter = remember { mutableStateOf<EditableOwnCharacter?>(null) }

    // Runs once per entry into composition. If the feature load fails, features stay empty and
    // every tab remains visible.
    LaunchedEffect(Unit) {
        runCatching { loadFeatures() }.onSuccess { loaded ->
            features.value = loaded
            // A section the server has switched off opens the first one left.
            val visible = visibleServiceTabs(loaded)
            // For example, if the screen opened on "wallet" and wallet comes back disabled, the
            // first visible tab is selected. If no tab is visible, the selection is left
            // unchanged.
            if (visible.none { it.id == selected.value }) visible.firstOrNull()?.let { selected.value = it.id }
        }
    }
    // Restarting on a new section or counter value cancels the previous load, so only the latest
    // request writes content.
    LaunchedEffect(selected.value, reloadKey.intValue) {
        // Only the error is cleared here. On a counter reload the old content stays visible until
        // the new map arrives; a tab switch clears content in its onClick instead.
        loadError.value = null
        try {
            // The state holders for section, profile mode and query are passed themselves, not
            // their values.
            content.value = loadServicesContent(api, selected, profileMode, query)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so a load superseded by a new key ends quietly instead of
            // showing an error message.
            throw e
        } catch (e: Exception) {
            loadError.value = e.toUserMessage("Не удалось загрузить раздел")
        }
    }

    // Runs a section's action, then reads the section again; a failure is shown in the snackbar.
    val runAction: (suspend () -> Any?) -> Unit = { action ->
        busy.value = true
        scope.launch {
            // error becomes null on success or a user message on failure, so the snackbar can be
            // shown outside the try.
            val error = try {
                executeActionResult(action)
                // The section is refetched only after the action succeeds; a failed action leaves
                // the current content as it is.
                reloadKey.intValue++
                null
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                e.toUserMessage("Не удалось выполнить действие")
            } finally {
                // busy is cleared on success, failure and cancellation alike.
                busy.value = false
            }
            // showSnackbar suspends until the snackbar is dismissed, so it runs after busy is
            // reset and buttons are enabled again meanwhile.
            error?.let { snackbarHostState.showSnackbar(tr(it)) }
        }
    }

    // Returning early skips the Scaffold and the confirmation dialog entirely while the editor is
    // shown.
    editingCharacter.value?.let { character ->
        OwnCharacterEditor(character) { saved ->
            editingCharacter.value = null
            // Closing without saving returns to the section without a refetch.
            if (saved) reloadKey.intValue++
        }
        return
    }
    // creating is saveable, so the creation flow reopens after recreation, unlike the editor.
    if (creating.value) {
        // Opening a created character also closes the flow and queues a refetch before navigating,
        // so the new character is listed on return.
        CharacterCreationFlowScreen(
            userId = sessionManager.getUserId(),
            onFinished = { created ->
                creating.value = false
                if (created) reloadKey.intValue++
            },
            onOpenCharacter = { characterId ->
                creating.value = false
                reloadKey.intValue++
                onAvatarClick(characterId)
            },
        )
        return
    }

    // Recomputed on each composition from the current features, so tabs appear or disappear when
    // features arrive.
    val tabs = visibleServiceTabs(features.value)
    Scaffold(
        topBar = {
            TaiTopAppBar(title = "Сервисы", navigationIcon = { IconButton(onClick = onBack, content = backIcon) })
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            // indexOfFirst gives -1 when the selected id is not among the visible tabs.
            // coerceAtLeast(0) keeps a valid index, and the first tab is highlighted.
            PrimaryScrollableTabRow(selectedTabIndex = tabs.indexOfFirst { it.id == selected.value }.coerceAtLeast(0)) {
                tabs.forEach { tab ->
                    Tab(
                        selected = tab.id == selected.value,
                        onClick = {
                            if (tab.id != selected.value) {
                                // Clearing content shows the spinner instead of the previous
                                // section's data under the new tab, until the effect loads the new
                                // one.
                                content.value = null
                                selected.value = tab.id
                            }
                        },
                        text = { LocalizedText(tab.title) },
                    )
                }
            }
            Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                val loaded = content.value
                val error = loadError.value
                // Order matters: an error wins over content, and null content means loading. An id
                // that matches no branch leaves the area blank.
                when {
                    error != null -> Column(
                        modifier = Modifier.align(Alignment.Center).padding(24.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        LocalizedText(error, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        // Retry bumps the counter, which reruns the load for the same section.
                        TextButton(onClick = { reloadKey.intValue++ }) { LocalizedText("Повторить") }
                    }
                    loaded == null -> TaiLoadingState("Загружаем раздел")
                    // Profiles reload through the counter; an invite goes through runAction, so it
                    // is followed by a refetch and reports errors in the snackbar.
                    selected.value == "profiles" -> ProfilesSection(
                        content = loaded,
                        busy = busy.value,
                        profileMode = profileMode,
                        query = query,
                        onReload = { reloadKey.intValue++ },
                        onInvite = { profileId -> runAction { createP2pRequest(api, profileId) } },
                    )
                    // Wallet, duo and P2P receive the API and runAction directly, so their actions
                    // share the same busy flag, refetch and snackbar.
                    selected.value == "wallet" -> WalletSection(loaded, busy.value, api, runAction)
                    selected.value == "duo" -> DuoSection(loaded, busy.value, api, runAction)
                    selected.value == "p2p" -> P2pSection(loaded, busy.value, api, runAction, onReload = { reloadKey.intValue++ })
                    selected.value == "favorites" -> FavoritesSection(
                        content = loaded,
                        busy = busy.value,
                        onStartChat = onStartChat,
                        onAvatarClick = onAvatarClick,
                        onRemove = { characterId -> runAction { removeFavorite(api, characterId) } },
                    )
                    // Publish and delete only stage a PendingConfirmation with the character's
                    // name; the API call is the trailing lambda, run on confirm.
                    selected.value == "characters" -> OwnCharactersSection(
                        content = loaded,
                        busy = busy.value,
                        search = ownSearch,
                        isListView = isListView,
                        onCreate = { creating.value = true },
                        onStartChat = onStartChat,
                        onAvatarClick = onAvatarClick,
                        onEdit = { raw -> editingCharacter.value = raw.toEditableOwnCharacter() },
                        onPublish = { characterId, name ->
                            pendingConfirmation.value = PendingConfirmation(
                                title = "Опубликовать персонажа?",
                                text = "«$name» уйдёт на модерацию и появится в каталоге после проверки.",
                                confirmLabel = "Опубликовать",
                            ) { publishOwnCharacter(api, characterId) }
                        },
                        onDelete = { characterId, name ->
                            pendingConfirmation.value = PendingConfirmation(
                                title = "Удалить персонажа?",
                                text = "«$name» будет удалён без возможности восстановления.",
                                confirmLabel = "Удалить",
                            ) { deleteOwnCharacter(api, characterId) }
                        },
                    )
                }
            }
        }
    }

    // Confirming clears the dialog first, then runs the staged action through runAction.
    // Dismissing or cancelling drops the action unrun.
    pendingConfirmation.value?.let { confirmation ->
        AlertDialog(
            onDismissRequest = { pendingConfirmation.value = null },
            title = { LocalizedText(confirmation.title) },
            text = { LocalizedText(confirmation.text) },
            confirmButton = {
                TextButton(onClick = {
                    pendingConfirmation.value = null
                    runAction(confirmation.action)
                }) { LocalizedText(confirmation.confirmLabel) }
            },
            dismissButton = { TextButton(onClick = { pendingConfirmation.value = null }, content = cancelButtonContent1) },
        )
    }
}

/**
 * Lists favourite characters from the section map's "characters" array. Tapping a card opens a
 * chat, the avatar goes to onAvatarClick, and remove calls onRemove.
 */
@Composable
private fun FavoritesSection(
    content: Map<String, Any?>,
    busy: Boolean,
    onStartChat: (String) -> Unit,
    onAvatarClick: (String) -> Unit,
    onRemove: (String) -> Unit,
) {
    // A missing or malformed "characters" value yields an empty list, which shows the empty state.
    val favorites = listValue(content, "characters")
    if (favorites.isEmpty()) {
        TaiEmptyState(title = "В избранном пока никого", message = "Отмечайте персонажей сердечком в каталоге.")
        return
    }
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        items(
            count = favorites.size,
            key = ListItemKeyAt({ it["id"].toString() }, favorites),
            contentType = ListItemContentTypeAt(ListNullContentType, favorites),
        ) { index ->
            val character = favorites[index]
            val id = character["id"].toString()
            val name = character["name"] as? String ?: ""
            // The whole card starts a chat; the avatar gets its own click lambda for the profile.
            Card(onClick = { onStartChat(id) }, modifier = Modifier.fillMaxWidth()) {
                Row(
                    modifier = Modifier.padding(12.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    CharacterProfileArtwork(id, name, { onAvatarClick(id) }, Modifier.size(56.dp).clip(CircleShape))
                    Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        LocalizedText(name, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold, maxLines = 1)
                        LocalizedText(
                            character["description"] as? String ?: "",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    // Disabled while any action runs, so a second removal can't start before the
                    // refetch.
                    TextButton(onClick = { onRemove(id) }, enabled = !busy, content = removeButtonContent)
                }
            }
        }
    }
}

/**
 * Shows slot counts and a create button, then either an empty state or a searchable list or
 * two-column grid of own characters. Publish and delete pass the id and name up for confirmation.
 */
@Composable
private fun OwnCharactersSection(
    content: Map<String, Any?>,
    busy: Boolean,
    search: MutableState<String>,
    isListView: MutableState<Boolean>,
    onCreate: () -> Unit,
    onStartChat: (String) -> Unit,
    onAvatarClick: (String) -> Unit,
    onEdit: (Map<String, Any?>) -> Unit,
    onPublish: (String, String) -> Unit,
    onDelete: (String, String) -> Unit,
) {
    // Conversion is remembered per content map; filtering below is recomputed on every
    // composition.
    val all = remember(content) { listValue(content, "characters").map(::ownCharacterItem) }
    val searchText = search.value.trim()
    // The match is a case-insensitive substring test against the trimmed search, so "  ab "
    // matches "Cab".
    val items = if (searchText.isEmpty()) all else all.filter { it.name.contains(searchText, ignoreCase = true) }
    Column(modifier = Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                // Missing counts show as 0 through intValue.
                LocalizedText(
                    "Слоты: ${intValue(content, "used_slots")} из ${intValue(content, "max_slots")}",
                    style = MaterialTheme.typography.titleSmall,
                )
                LocalizedText(
                    "Публикаций в день: ${intValue(content, "daily_publish_limit")}",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Button(onClick = onCreate, enabled = !busy, content = createButtonContent)
        }
        // The empty state checks the unfiltered list; a search with no matches instead shows the
        // empty-filter item inside the list or grid.
        if (all.isEmpty()) {
            Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                TaiEmptyState(title = "Своих персонажей пока нет", message = "Придумайте героя — это займёт несколько минут.")
                Button(onClick = onCreate, content = createFirstCharacterButtonContent)
            }
            // Leaving the Column early hides the search field and the view toggle when there are
            // no characters.
            return@Column
        }
        Row(modifier = Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = search.value,
                onValueChange = { search.value = it },
                modifier = Modifier.weight(1f),
                placeholder = ownCharacterSearchPlaceholder,
                leadingIcon = ownCharacterSearchIcon,
                trailingIcon = if (search.value.isEmpty()) null else {
                    { IconButton(onClick = { search.value = "" }, content = clearSearchIcon) }
                },
                singleLine = true,
            )
            // The icon shows the mode a tap switches to: grid while listing, list while gridded.
            IconButton(
                onClick = { isListView.value = !isListView.value },
                content = if (isListView.value) gridViewIcon else listViewIcon,
            )
        }
        if (isListView.value) {
            LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // The empty-filter item is added only when the search leaves no items, so the
                // zero-count items call adds nothing next to it.
                if (items.isEmpty()) item(content = emptyFilterListItem)
                items(
                    count = items.size,
                    key = OwnCharactersKeyWrapper({ it.id }, items),
                    contentType = OwnCharactersContentTypeWrapper(OwnCharactersNullLambda, items),
                ) { index -> ListItemContent(items, busy, onStartChat, onAvatarClick, onEdit, onPublish, onDelete, index) }
            }
        } else {
            // Built on every composition from the current filtered items and callbacks.
            val gridItem = OwnCharactersGridItem(items, busy, onStartChat, onAvatarClick, onEdit, onPublish, onDelete)
            // Fixed(2) always lays out two columns, whatever the width.
            LazyVerticalGrid(
                columns = GridCells.Fixed(2),
                contentPadding = PaddingValues(16.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The empty-filter message spans the full line rather than one of the two columns.
                if (items.isEmpty()) item(span = { GridItemSpan(maxLineSpan) }, content = emptyFilterGridItem)
                items(
                    count = items.size,
                    key = OwnCharactersGridKeyWrapper({ it.id }, items),
                    span = OwnCharactersGridSpanWrapper({ _, _ -> GridItemSpan(1) }, items),
                    contentType = OwnCharactersGridContentTypeWrapper(OwnCharactersGridNullLambda, items),
                    itemContent = gridItem.content,
                )
            }
        }
    }
}

/** A nested object of a section's map (Gson reads JSON objects as maps). */
@Suppress("UNCHECKED_CAST")
internal fun mapValue(map: Map<String, Any?>, key: String): Map<String, Any?>? = map[key] as? Map<String, Any?>

/**
 * A non-list value yields an empty list, and non-map elements are dropped; [{...}, "x", null]
 * gives one map.
 */
@Suppress("UNCHECKED_CAST")
internal fun listValue(map: Map<String, Any?>, key: String): List<Map<String, Any?>> =
    (map[key] as? List<*>).orEmpty().filterIsInstance<Map<*, *>>().map { it as Map<String, Any?> }

/** Gson reads JSON numbers into a map as doubles. */
internal fun intValue(map: Map<String, Any?>, key: String): Int = (map[key] as? Number)?.toInt() ?: 0

/**
 * Missing strings become "", and status defaults to "draft". isPublic is true only for a Boolean
 * true. The untouched map is kept as rawMap.
 */
private fun ownCharacterItem(map: Map<String, Any?>) = OwnCharacterItem(
    id = map["id"].toString(),
    name = map["name"] as? String ?: "",
    description = map["description"] as? String ?: "",
    startMessage = map["start_message"] as? String ?: "",
    prompt = map["prompt"] as? String ?: "",
    bannerId = map["banner_id"] as? String,
    isPublic = map["is_public"] == true,
    status = map["status"] as? String ?: "draft",
    rawMap = map,
)

/** The editor's model of an own character from its map in the section (an OwnCharacterDto's fields). */
private fun Map<String, Any?>.toEditableOwnCharacter() = EditableOwnCharacter(
    id = this["id"].toString(),
    name = this["name"] as? String ?: "",
    prompt = this["prompt"] as? String ?: "",
    startMessage = this["start_message"] as? String ?: "",
    bannerId = this["banner_id"] as? String,
    isPublic = this["is_public"] == true,
    tagIds = (this["tag_ids"] as? List<*>).orEmpty().mapNotNull { (it as? Number)?.toInt() },
)
