package ru.gallanor.tai.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import ru.gallanor.tai.data.api.CharacterDetailDto
import ru.gallanor.tai.data.api.RetrofitClient
import ru.gallanor.tai.ui.components.CharacterArtwork
import ru.gallanor.tai.ui.components.TaiLoadingIndicator
import ru.gallanor.tai.ui.components.TaiTopAppBar
import ru.gallanor.tai.ui.localization.LocalizedText
import ru.gallanor.tai.ui.localization.tr
import ru.gallanor.tai.util.toUserMessage

/**
 * A character's profile: banner, name, categories, message count and description; favourite, start a
 * chat, and for one's own character the editor.
 */
@Composable
fun CharacterProfileScreen(
    characterId: String,
    onBackClick: () -> Unit,
    onStartChat: (String) -> Unit,
) {
    val scope = rememberCoroutineScope()
    // The detail ChatViewModel.characterDetail holds, loaded with the call its refreshCharacterDetail
    // makes while ChatViewModel is kept out of the build.
    val detail = remember(characterId) { mutableStateOf<CharacterDetailDto?>(null) }
    val loadError = remember(characterId) { mutableStateOf<String?>(null) }
    val loadKey = remember { mutableIntStateOf(0) }
    val favoriteBusy = remember { mutableStateOf(false) }
    val favoriteError = remember { mutableStateOf<String?>(null) }
    val editBusy = remember { mutableStateOf(false) }
    val editError = remember { mutableStateOf<String?>(null) }
    val editingCharacter = remember { mutableStateOf<EditableOwnCharacter?>(null) }

    LaunchedEffect(characterId, loadKey.intValue) {
        loadError.value = null
        try {
            detail.value = RetrofitClient.api.getCharacterDetail(characterId)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            loadError.value = e.toUserMessage("Не удалось загрузить персонажа")
        }
    }

    val editing = editingCharacter.value
    if (editing != null) {
        OwnCharacterEditor(editing) { saved ->
            editingCharacter.value = null
            if (saved) loadKey.intValue++
        }
        return
    }

    val current = detail.value
    Scaffold(
        topBar = {
            TaiTopAppBar(
                title = current?.name ?: "Персонаж",
                navigationIcon = {
                    IconButton(onClick = onBackClick) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = tr("Назад"))
                    }
                },
            )
        },
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding)) {
            when {
                current != null -> Column(
                    modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    CharacterArtwork(
                        characterId = current.id,
                        name = current.name,
                        imageUrl = null,
                        modifier = Modifier.fillMaxWidth().height(220.dp).clip(RoundedCornerShape(24.dp)),
                    )
                    LocalizedText(current.name, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                    if (current.categories.isNotEmpty()) {
                        LocalizedText(current.categories.joinToString(" · "), color = MaterialTheme.colorScheme.primary)
                    }
                    LocalizedText(
                        "Сообщений: ${current.message_count}",
                        style = MaterialTheme.typography.labelLarge,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    LocalizedText(current.description, style = MaterialTheme.typography.bodyLarge)
                    Button(onClick = { onStartChat(current.id) }, modifier = Modifier.fillMaxWidth()) {
                        LocalizedText("Начать чат")
                    }
                    OutlinedButton(
                        onClick = { scope.launch { toggleProfileFavorite(current, detail, favoriteBusy, favoriteError) } },
                        enabled = !favoriteBusy.value,
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        if (favoriteBusy.value) {
                            CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                        } else {
                            LocalizedText(if (current.is_favorite) "Убрать из избранного" else "В избранное")
                        }
                    }
                    favoriteError.value?.let { LocalizedText(it, color = MaterialTheme.colorScheme.error) }
                    if (current.can_edit) {
                        OutlinedButton(
                            onClick = { scope.launch { openCharacterEditor(current, editBusy, editError, editingCharacter) } },
                            enabled = !editBusy.value,
                            modifier = Modifier.fillMaxWidth(),
                        ) { LocalizedText("Редактировать") }
                        editError.value?.let { LocalizedText(it, color = MaterialTheme.colorScheme.error) }
                    }
                }
                loadError.value != null -> Column(
                    modifier = Modifier.align(Alignment.Center).padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    LocalizedText(loadError.value.orEmpty(), color = MaterialTheme.colorScheme.onSurfaceVariant)
                    TextButton(onClick = { loadKey.intValue++ }) { LocalizedText("Повторить") }
                }
                else -> TaiLoadingIndicator(modifier = Modifier.align(Alignment.Center))
            }
        }
    }
}

/**
 * toggleCharacterFavorite on the screen's own detail (that piece takes ChatViewModel, kept out of the
 * build): the request, then the detail read again.
 */
private suspend fun toggleProfileFavorite(
    current: CharacterDetailDto,
    detail: MutableState<CharacterDetailDto?>,
    favoriteBusy: MutableState<Boolean>,
    favoriteError: MutableState<String?>,
) {
    favoriteBusy.value = true
    favoriteError.value = null
    try {
        if (current.is_favorite) RetrofitClient.api.removeFavorite(current.id) else RetrofitClient.api.addFavorite(current.id)
        detail.value = RetrofitClient.api.getCharacterDetail(current.id)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        favoriteError.value = e.toUserMessage("Не удалось изменить избранное")
    } finally {
        favoriteBusy.value = false
    }
}
