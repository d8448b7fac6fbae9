/*
 * Shows one card per provider in apiKeyProviders, where the user can see the masked key the server
 * reports, type a new key, save it, delete it after confirming, or open the provider's key page in
 * another app. State comes from SettingsViewModel. settings supplies the masked keys, apiKeyInput
 * holds the text typed so far for each provider, and apiKeyBusyProvider names the provider whose
 * request is running. Save and delete go through the view model. The delete confirmation is local
 * state that holds the chosen provider until the dialog is confirmed or dismissed.
 */
package ru.gallanor.tai.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.gallanor.tai.data.api.ApiKeySettings
import ru.gallanor.tai.ui.components.TaiSnackbarHost
import ru.gallanor.tai.ui.components.TaiTopAppBar
import ru.gallanor.tai.ui.localization.LocalizedText
import ru.gallanor.tai.ui.viewmodels.SettingsViewModel
import ru.gallanor.tai.ui.screens.ComposableSingletonsApiKeysScreenKt as Labels

/** The providers a user can bring a key for, with where to get one. */
private val apiKeyProviders = listOf(
    ApiKeyProvider("gemini", "Gemini", "https://aistudio.google.com/apikey"),
    ApiKeyProvider("openrouter", "OpenRouter", "https://openrouter.ai/keys"),
)

/** The user's own provider keys (ApiKeysRoute): the server keeps them and shows them masked. */
@Composable
fun ApiKeysScreen(
    onBack: () -> Unit,
    viewModel: SettingsViewModel = viewModel(),
) {
    // settings may be null, and so may its api_keys. In either case every card gets an empty
    // masked key and shows the "not set" text.
    val settings by viewModel.settings.collectAsStateWithLifecycle()
    val apiKeyInput by viewModel.apiKeyInput.collectAsStateWithLifecycle()
    // A single provider id, not a set, so at most one card at a time has its controls disabled.
    val busyProvider by viewModel.apiKeyBusyProvider.collectAsStateWithLifecycle()
    val snackbarHostState = remember { SnackbarHostState() }
    // Non-null while the delete dialog is open. It names which provider's key the confirm button
    // removes.
    var confirmDelete by remember { mutableStateOf<ApiKeyProvider?>(null) }
    // Used only to start the activity that opens a provider's key page.
    val context = LocalContext.current

    // SettingsFeedback gets the same snackbar state that the Scaffold's snackbarHost shows, so the
    // view model's messages appear on this screen.
    SettingsFeedback(viewModel, snackbarHostState)

    Scaffold(
        topBar = {
            TaiTopAppBar(
                title = "API ключи",
                navigationIcon = { IconButton(onClick = onBack, content = Labels.backIcon) },
            )
        },
        snackbarHost = { TaiSnackbarHost(snackbarHostState) },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            LocalizedText(
                "Со своим ключом запросы идут через вашего провайдера.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // The masked key comes from the server's settings through maskedKey. An id that
            // maskedKey does not know, or a missing settings object, yields "" and hides the
            // delete button.
            apiKeyProviders.forEach { provider ->
                val savedKey = settings?.api_keys?.maskedKey(provider.id).orEmpty()
                // Only the card whose id matches apiKeyBusyProvider is locked. The other providers
                // stay editable during its request.
                val busy = busyProvider == provider.id
                ElevatedCard(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                LocalizedText(provider.label, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                                LocalizedText(
                                    savedKey.ifEmpty { "Ключ не задан" },
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.bodyMedium,
                                )
                            }
                            // Deleting is offered only when the server reports a key. It is
                            // disabled while this provider's request runs.
                            if (savedKey.isNotEmpty()) {
                                IconButton(
                                    onClick = { confirmDelete = provider },
                                    enabled = !busy,
                                    content = Labels.deleteKeyIcon,
                                )
                            }
                        }
                        // Typed text is kept per provider id in the view model's map. A provider
                        // with no entry shows an empty field, and each edit is stored under that
                        // id, so the cards never share input.
                        OutlinedTextField(
                            value = apiKeyInput[provider.id].orEmpty(),
                            onValueChange = { viewModel.setApiKeyInput(provider.id, it) },
                            modifier = Modifier.fillMaxWidth(),
                            placeholder = Labels.apiKeyPlaceholder,
                            singleLine = true,
                            enabled = !busy,
                        )
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Save needs real text. An input of only spaces, or no entry at all,
                            // leaves the button disabled.
                            Button(
                                onClick = { viewModel.saveApiKey(provider.id) },
                                enabled = !busy && !apiKeyInput[provider.id].isNullOrBlank(),
                            ) { LocalizedText("Сохранить") }
                            // runCatching swallows the failure when no installed app can open the
                            // link, so the tap then does nothing. Unlike the other controls, this
                            // button stays enabled while a request runs.
                            TextButton(
                                onClick = { runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(provider.keyUrl))) } },
                            ) { LocalizedText("Получить ключ") }
                        }
                    }
                }
            }
        }
    }

    // Confirming clears confirmDelete before calling deleteApiKey, so the dialog closes at once
    // while the busy state of that card disables its controls.
    confirmDelete?.let { provider ->
        AlertDialog(
            onDismissRequest = { confirmDelete = null },
            title = { LocalizedText("Удалить ключ ${provider.label}?") },
            text = Labels.deleteKeyDialogText,
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmDelete = null
                        viewModel.deleteApiKey(provider.id)
                    },
                    content = Labels.deleteButtonContent,
                )
            },
            dismissButton = { TextButton(onClick = { confirmDelete = null }, content = Labels.cancelButtonContent) },
        )
    }
}

/** The masked key the server reports for a provider ("" when none is set). */
private fun ApiKeySettings.maskedKey(provider: String): String = when (provider) {
    "gemini" -> gemini
    "openrouter" -> openrouter
    else -> ""
}
