/*
 * Shows the characters the user has recently chatted with, as read from RecentsViewModel's
 * recentsState. A load for the session's user id starts once per view model instance, and the
 * error view's retry button starts it again. The screen shows a spinner, an error with retry, an
 * empty hint, or the data as a list or an adaptive grid. The list/grid choice is kept with
 * rememberSaveable, so it survives configuration changes. A list row sends avatar taps to
 * onAvatarClick, while the grid only reports character clicks.
 */
package ru.gallanor.tai.ui.screens

import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ViewList
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.gallanor.tai.data.api.CharacterDto
import ru.gallanor.tai.data.local.SessionManager
import ru.gallanor.tai.ui.components.CharacterArtwork
import ru.gallanor.tai.ui.components.TaiLoadingIndicator
import ru.gallanor.tai.ui.components.TaiTopAppBar
import ru.gallanor.tai.ui.localization.LocalizedText
import ru.gallanor.tai.ui.localization.tr
import ru.gallanor.tai.ui.viewmodels.RecentCharacterUi
import ru.gallanor.tai.ui.viewmodels.RecentsViewModel
import ru.gallanor.tai.ui.viewmodels.ViewState

/** The characters the user has chatted with, as a list or a grid (RecentsRoute). */
@Composable
fun RecentsScreen(
    sessionManager: SessionManager,
    onOpenDrawer: () -> Unit,
    onCharacterClick: (String) -> Unit,
    onAvatarClick: (String) -> Unit,
    viewModel: RecentsViewModel = viewModel(),
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so a
    // backgrounded screen stops observing the flow.
    val recentsState by viewModel.recentsState.collectAsStateWithLifecycle()
    // Starts in list mode; the saved value wins over true after recreation.
    var isListView by rememberSaveable { mutableStateOf(true) }
    // The user id is read when reload runs, not when the lambda is built, so a retry uses the
    // session's current id.
    val reload = { viewModel.loadRecents(sessionManager.getUserId()) }
    // Keyed on the view model, so recompositions don't reload; only a new view model instance
    // starts a fresh load.
    LaunchedEffect(viewModel) { reload() }

    Scaffold(
        topBar = {
            TaiTopAppBar(
                title = "Недавние чаты",
                navigationIcon = {
                    IconButton(onClick = onOpenDrawer) { Icon(Icons.Default.Menu, contentDescription = tr("Открыть меню")) }
                },
                actions = {
                    IconButton(onClick = { isListView = !isListView }) {
                        // The icon shows the mode a tap switches to: a grid icon while the list is
                        // shown, and a list icon while the grid is shown.
                        if (isListView) {
                            Icon(Icons.Default.GridView, contentDescription = tr("Сетка"))
                        } else {
                            Icon(Icons.AutoMirrored.Filled.ViewList, contentDescription = tr("Список"))
                        }
                    }
                },
            )
        },
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // The delegated state is copied into a local val because delegated properties can't be
            // smart cast in the Error and Success branches.
            when (val state = recentsState) {
                ViewState.Loading -> TaiLoadingIndicator(Modifier.align(Alignment.Center))
                is ViewState.Error -> Column(
                    modifier = Modifier.align(Alignment.Center).padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    LocalizedText(state.message)
                    // Retry runs the same reload lambda as the first load, with the same user id
                    // lookup.
                    Button(onClick = reload) { LocalizedText("Повторить") }
                }
                is ViewState.Success -> if (state.data.isEmpty()) {
                    // A successful but empty result gets a centred hint instead of an empty lazy
                    // container.
                    LocalizedText(
                        "Здесь появятся персонажи, с которыми вы общались",
                        modifier = Modifier.align(Alignment.Center).padding(24.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                } else if (isListView) {
                    RecentsList(state.data, onCharacterClick, onAvatarClick)
                } else {
                    // No avatar callback is passed to the grid, so a grid cell can only open the
                    // chat.
                    RecentsGrid(state.data, onCharacterClick)
                }
            }
        }
    }
}

/**
 * Lays out recents as a spaced LazyColumn. The item content object is remembered so the lazy list
 * gets the same instance across recompositions.
 */
@Composable
private fun RecentsList(
    items: List<RecentCharacterUi>,
    onCharacterClick: (String) -> Unit,
    onAvatarClick: (String) -> Unit,
) {
    // Rebuilt only when the list or one of the callbacks changes; new lambdas from the caller
    // therefore force a new item content object.
    val itemContent = remember(items, onCharacterClick, onAvatarClick) {
        RecentListItem(items, onCharacterClick, onAvatarClick)
    }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Keys come from each RecentCharacterUi's id. Lazy list keys must be unique, so two
        // recents with the same id would make Compose throw.
        items(
            count = items.size,
            key = RecentListKey({ (it as RecentCharacterUi).id }, items),
            contentType = RecentListContentType(RecentListNullContentType, items),
        ) { index -> itemContent(this, index) }
    }
}

/**
 * Shows recents as an adaptive grid of packed items; the packing and the item content are each
 * remembered.
 */
@Composable
private fun RecentsGrid(items: List<RecentCharacterUi>, onCharacterClick: (String) -> Unit) {
    // Each RecentCharacterUi is wrapped in PackedRecentChatItem once per items list, not on every
    // recomposition.
    val packed = remember(items) { items.map(::PackedRecentChatItem) }
    val itemContent = remember(packed, onCharacterClick) { RecentGridItem(packed, onCharacterClick) }
    // Adaptive(150.dp) fits as many columns as allow at least 150dp each after spacing. For
    // example, a 360dp width minus 32dp of padding leaves 328dp, and (328 + 10) / (150 + 10)
    // rounds down to 2 columns.
    LazyVerticalGrid(
        columns = GridCells.Adaptive(150.dp),
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Grid keys come from PackedRecentChatItem.key, so they must be unique just as in the
        // list.
        items(
            count = packed.size,
            key = RecentGridKey({ (it as PackedRecentChatItem).key }, packed),
            contentType = RecentGridContentType(RecentGridNullContentType, packed),
        ) { index -> itemContent(this, index) }
    }
}

/** One recent character as a list row: a tap opens the chat, the avatar the character's profile. */
@Composable
internal fun RecentCharacterRowCard(
    ui: RecentCharacterUi,
    onClick: () -> Unit,
    onAvatarClick: () -> Unit,
) {
    // The card's onClick opens the chat. The avatar's own clickable takes taps inside the circle,
    // so those run onAvatarClick instead.
    Card(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // clip comes before clickable, so the avatar's touch target and ripple are bounded by
            // the circle.
            CharacterArtwork(
                ui.id,
                ui.name,
                null,
                Modifier.size(56.dp).clip(CircleShape).clickable(onClick = onAvatarClick),
            )
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the text column the width left after the avatar and spacer, so long
            // names ellipsize instead of pushing the row wider.
            Column(Modifier.weight(1f)) {
                LocalizedText(ui.name, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                LocalizedText(ui.category, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.primary)
                LocalizedText(ui.description, style = MaterialTheme.typography.bodySmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

/** A recent character in the catalogue's card form, for the grid. */
internal fun toCatalogCardCharacter(chat: RecentCharacterUi): CharacterDto = CharacterDto(
    id = chat.id,
    name = chat.name,
    description = chat.description,
    banner_id = chat.bannerId,
    category_names = listOf(chat.category),
)
