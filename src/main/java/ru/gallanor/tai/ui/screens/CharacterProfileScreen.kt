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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.launch
import ru.gallanor.tai.ui.components.CharacterArtwork
import ru.gallanor.tai.ui.components.TaiLoadingIndicator
import ru.gallanor.tai.ui.components.TaiTopAppBar
import ru.gallanor.tai.ui.localization.LocalizedText
import ru.gallanor.tai.ui.localization.tr
import ru.gallanor.tai.ui.viewmodels.ChatViewModel

/**
 * A character's profile: banner, name, categories, message count and description; favourite, start a
 * chat, and for one's own character the editor.
 */
@Composable
fun CharacterProfileScreen(
    characterId: String,
    onBackClick: () -> Unit,
    onStartChat: (String) -> Unit,
    viewModel: ChatViewModel = viewModel(),
) {
    val scope = rememberCoroutineScope()
    val detail by viewModel.characterDetail.collectAsState()
    val favoriteBusy = remember { mutableStateOf(false) }
    val favoriteError = remember { mutableStateOf<String?>(null) }
    val editBusy = remember { mutableStateOf(false) }
    val editError = remember { mutableStateOf<String?>(null) }
    val editingCharacter = remember { mutableStateOf<EditableOwnCharacter?>(null) }

    LaunchedEffect(characterId) { viewModel.refreshCharacterDetail(characterId) }

    val editing = editingCharacter.value
    if (editing != null) {
        OwnCharacterEditor(editing) { saved ->
            editingCharacter.value = null
            if (saved) viewModel.refreshCharacterDetail(characterId)
        }
        return
    }

    val current = detail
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
                        onClick = { scope.launch { toggleCharacterFavorite(current, viewModel, favoriteBusy, favoriteError) } },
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
                else -> TaiLoadingIndicator(modifier = Modifier.align(Alignment.Center))
            }
        }
    }
}

