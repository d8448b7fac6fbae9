/*
 * Account settings controls that read and write server settings through RetrofitClient.api: a
 * switch for T-ID login, a row that opens a bottom sheet of credits, and a row that expands a code
 * field for approving a sign-in on another device. Each control keeps its own remembered state:
 * the loaded value, a busy flag and an error text. Each runs its request in a LaunchedEffect or in
 * a coroutine from rememberCoroutineScope. Every request rethrows CancellationException, so
 * leaving the composition cancels the request instead of showing an error. Any other exception
 * becomes a user message through toUserMessage with a fallback text.
 */
package ru.gallanor.tai.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import ru.gallanor.tai.data.api.CreditsDto
import ru.gallanor.tai.data.api.LoginPrivacyDto
import ru.gallanor.tai.data.api.RetrofitClient
import ru.gallanor.tai.ui.localization.LocalizedText
import ru.gallanor.tai.util.formatTid
import ru.gallanor.tai.util.toUserMessage

/**
 * Shows the T-ID login switch, loaded from the server on entry and saved through
 * saveTidLoginPrivacy when toggled; a null position is drawn as Single.
 */
@Composable
fun TaiLoginPrivacyControl(
    position: TaiSegmentPosition? = TaiSegmentPosition.Single,
) {
    // Null means the value is not loaded; the switch stays disabled until the server answers.
    var tidLoginDisabled by remember { mutableStateOf<Boolean?>(null) }
    var isSaving by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // Keyed on the session's user id, so the setting reloads when that id changes; a null
    // sessionManager gives a null key, which still runs the effect once.
    LaunchedEffect(RetrofitClient.sessionManager?.getUserId()) {
        try {
            tidLoginDisabled = RetrofitClient.api.getLoginPrivacy().tid_login_disabled
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // A failed load leaves tidLoginDisabled null, so the switch stays disabled and only
            // the error text shows.
            errorMessage = error.toUserMessage("Не удалось загрузить настройку входа")
        }
    }

    // The row's own click does nothing; only the trailing switch changes the setting.
    TaiSettingsRow(
        icon = Icons.Default.Shield,
        title = "Отключить регистрацию по T-ID",
        subtitle = "Вход по одноразовой ссылке остаётся доступным",
        position = position ?: TaiSegmentPosition.Single,
        onClick = {},
        trailingContent = {
            TaiExpressiveSwitch(
                checked = tidLoginDisabled == true,
                enabled = tidLoginDisabled != null && !isSaving,
                onCheckedChange = { disabled ->
                    isSaving = true
                    errorMessage = null
                    scope.launch {
                        // The switch is not flipped in advance: it keeps its old value until the
                        // server's answer arrives through the setter. isSaving is set before
                        // launch, so a second toggle is blocked until the helper's finally clears
                        // it.
                        saveTidLoginPrivacy(
                            disabled = disabled,
                            tidLoginDisabled = { tidLoginDisabled = it },
                            errorMessage = { errorMessage = it },
                            isSaving = { isSaving = it },
                        )
                    }
                },
            )
        },
    )

    // The error shows under the row and is cleared when the next save starts.
    errorMessage?.let {
        LocalizedText(
            text = it,
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(16.dp),
        )
    }
}

/**
 * Shows a row that opens a bottom sheet with the credits fetched from the server.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TaiCreditsControl() {
    var showCredits by remember { mutableStateOf(false) }
    var credits by remember { mutableStateOf<CreditsDto?>(null) }
    var creditsError by remember { mutableStateOf<String?>(null) }

    TaiSettingsRow(
        icon = Icons.Default.FavoriteBorder,
        title = "Кредиты",
        subtitle = "Люди, которые делают T-AI",
        onClick = { showCredits = true },
    )

    if (showCredits) {
        // The effect exists only while the sheet is shown, so each opening fetches again and
        // closing the sheet cancels a pending request. Resetting both values first brings the
        // spinner back on every opening.
        LaunchedEffect(Unit) {
            credits = null
            creditsError = null
            try {
                credits = RetrofitClient.api.getCredits()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                creditsError = error.toUserMessage("Не удалось открыть кредиты")
            }
        }
        ModalBottomSheet(onDismissRequest = { showCredits = false }) {
            LazyColumn(
                modifier = Modifier.fillMaxWidth(),
                contentPadding = PaddingValues(20.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                item {
                    LocalizedText("Кредиты", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                }
                // Both values are null only while the request is in flight, so the spinner never
                // shows next to a result or an error.
                if (credits == null && creditsError == null) {
                    item {
                        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                            TaiLoadingIndicator(modifier = Modifier.height(24.dp))
                        }
                    }
                }
                creditsError?.let { error ->
                    item { LocalizedText(error, color = MaterialTheme.colorScheme.error) }
                }
                // While loading or after an error the list is empty, so only the title, the error
                // or spinner, the thanks text and the close button show.
                val people = credits?.people ?: emptyList()
                // A person with no username is titled by their formatted profile_id.
                items(people) { person ->
                    TaiSettingsRow(
                        icon = Icons.Default.FavoriteBorder,
                        title = person.username ?: formatTid(person.profile_id),
                        subtitle = person.contribution,
                        onClick = {},
                    )
                }
                // Falls back to a built-in thanks text while credits are null or when the server
                // sends no thanks.
                item {
                    LocalizedText(
                        text = credits?.thanks ?: "Спасибо всем, кто пользуется T-AI.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                item {
                    TextButton(onClick = { showCredits = false }) { LocalizedText("Закрыть") }
                }
            }
        }
    }
}

/**
 * Saves the T-ID login setting: the server's answer becomes the switch's state; on failure the
 * switch keeps its old state and the error is shown.
 */
private suspend fun saveTidLoginPrivacy(
    disabled: Boolean,
    tidLoginDisabled: (Boolean) -> Unit,
    errorMessage: (String?) -> Unit,
    isSaving: (Boolean) -> Unit,
) {
    // There is no optimistic value to roll back, because the switch state is written only from the
    // server's reply.
    try {
        tidLoginDisabled(RetrofitClient.api.saveLoginPrivacy(LoginPrivacyDto(disabled)).tid_login_disabled)
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        errorMessage(error.toUserMessage("Не удалось сохранить настройку входа"))
    } finally {
        // Runs on success, failure and cancellation alike, so the switch is enabled again in every
        // case. The caller clears errorMessage before launching; this helper never clears it.
        isSaving(false)
    }
}

/**
 * Signs another device in to this account: the user types the code that device shows, and the
 * server approves that device's sign-in. The row opens the code field below it.
 */
@Composable
fun TaiDeviceLinkApproval(
    position: TaiSegmentPosition = TaiSegmentPosition.Single,
) {
    var showCodeField by remember { mutableStateOf(false) }
    var code by remember { mutableStateOf("") }
    var isApproving by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // Holds the client name from the last approval. It stays for the life of this composition, so
    // the subtitle keeps showing the confirmation after the field closes.
    var approvedClient by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // Each click toggles the field and clears the code and the error, so reopening always starts
    // blank.
    TaiSettingsRow(
        icon = Icons.Default.Devices,
        title = "Вход на другом устройстве",
        subtitle = approvedClient?.let { "Вход подтверждён: $it" } ?: "Подтвердите код с экрана другого устройства",
        position = position,
        onClick = {
            code = ""
            errorMessage = null
            showCodeField = !showCodeField
        },
    )

    if (showCodeField) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            LocalizedText(
                "Введите код, который показывает устройство, где вы входите в T-AI.",
                style = MaterialTheme.typography.bodySmall,
            )
            // Input is trimmed on every change, so pasted surrounding spaces are dropped; a
            // trailing space typed by hand also disappears at once.
            OutlinedTextField(
                value = code,
                onValueChange = { code = it.trim() },
                modifier = Modifier.fillMaxWidth(),
                label = { LocalizedText("Код") },
                singleLine = true,
                enabled = !isApproving,
            )
            errorMessage?.let {
                LocalizedText(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
            // The button needs a non-blank code and no request in flight, so double taps cannot
            // send two approvals.
            TextButton(
                enabled = code.isNotBlank() && !isApproving,
                onClick = {
                    isApproving = true
                    errorMessage = null
                    scope.launch {
                        try {
                            val result = RetrofitClient.api.approveDeviceLink(code)
                            // success false means the server answered but refused; it gets a fixed
                            // message, while exceptions get toUserMessage with the same fallback.
                            if (result.success) {
                                approvedClient = result.client
                                // Closing the field on success leaves the confirmation in the row
                                // subtitle; the typed code is cleared only on the next row click.
                                showCodeField = false
                            } else {
                                errorMessage = "Не удалось подтвердить вход"
                            }
                        } catch (error: CancellationException) {
                            throw error
                        } catch (error: Exception) {
                            errorMessage = error.toUserMessage("Не удалось подтвердить вход")
                        } finally {
                            // Runs in every outcome, so the field and button are enabled again
                            // after a refusal, an error or a cancellation.
                            isApproving = false
                        }
                    }
                },
            ) { LocalizedText("Подтвердить") }
        }
    }
}
