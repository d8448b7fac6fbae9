/*
 * Shows the step that keeps an account out of the app and sends the user's answer to the server. A
 * LaunchedEffect keyed on refreshKey loads bootstrap on the IO dispatcher and caches its
 * access_state in SessionManager. It clears AppSettings.accessIssue once that state is "active",
 * and every retry reruns it by incrementing refreshKey. The step shown is the bootstrap state when
 * it is not "active", otherwise the stored issue's code. The when block turns that into the terms,
 * privacy, birth-date or restriction layout, an error with retry, or a button back to the app.
 * Submit buttons set loading and pass the api and the screen's own state holders to helpers, which
 * update what this screen reads back.
 */
package ru.gallanor.tai.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.gallanor.tai.AppSettings
import ru.gallanor.tai.data.api.BootstrapResponse
import ru.gallanor.tai.data.api.RetrofitClient
import ru.gallanor.tai.data.local.SessionManager
import ru.gallanor.tai.ui.components.TaiLoadingIndicator
import ru.gallanor.tai.ui.components.TaiSnackbarHost
import ru.gallanor.tai.ui.localization.LocalizedText
import ru.gallanor.tai.util.toUserMessage

/**
 * What stands between the account and the app: the terms, the privacy consent, the date of birth (each
 * from bootstrap's access_state), or a ban / maintenance (AppSettings.accessIssue). Once bootstrap says
 * "active", the issue is cleared and TaiNavGraph returns to the app.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AccessGateScreen(sessionManager: SessionManager, onBackToLogin: () -> Unit, onBackToApp: () -> Unit) {
    val api = RetrofitClient.api
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    // Null until a load succeeds. While it is null, the step falls back to the stored issue's
    // code.
    val bootstrap = remember { mutableStateOf<BootstrapResponse?>(null) }
    // Every retry and every check-again increments this counter, which reruns the LaunchedEffect
    // below.
    val refreshKey = remember { mutableIntStateOf(0) }
    // Holds the message from a failed bootstrap load. A later successful load resets it to null.
    val error = remember { mutableStateOf<String?>(null) }
    // Holds a failed terms acceptance. A blank value means there is nothing to show.
    val consentError = remember { mutableStateOf("") }
    // Starts as true, so the first frame shows the indicator instead of a step chosen before
    // bootstrap arrives.
    val loading = remember { mutableStateOf(true) }
    // Set by the date picker dialog at the bottom. While it is null, the save button stays
    // disabled.
    var birthDate by remember { mutableStateOf<LocalDate?>(null) }
    var pickingDate by remember { mutableStateOf(false) }
    val issue = AppSettings.accessIssue.value
    // Without a session no bootstrap is loaded, so only the stored issue can pick the step.
    val loggedIn = sessionManager.isLoggedIn()

    LaunchedEffect(refreshKey.intValue) {
        // Skips the network entirely. The screen then shows the issue's layout, or the back-to-app
        // button if there is no issue.
        if (!loggedIn) {
            loading.value = false
            return@LaunchedEffect
        }
        loading.value = true
        try {
            val loaded = withContext(Dispatchers.IO) { loadBootstrap() }
            bootstrap.value = loaded
            error.value = null
            // The access state is cached on every successful load, whatever its value.
            sessionManager.saveCachedAccessState(loaded.access_state)
            // Clearing the global issue is the signal that lets the app be reached again. For any
            // other state, the issue is left as it was.
            if (loaded.access_state == "active") AppSettings.accessIssue.value = null
        } catch (e: Exception) {
            // The previous bootstrap value is kept. An earlier step therefore stays on screen,
            // with this error shown under it.
            error.value = e.toUserMessage("Не удалось загрузить данные")
        }
        // This line is reached after both success and a caught failure, so the indicator never
        // stays on after a load.
        loading.value = false
    }

    // If no activity can start, runCatching swallows the failure and nothing is shown to the user.
    fun open(url: String) {
        runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
    }
    // The issue is cleared and the session dropped before navigation, so the login screen starts
    // without the blocking state.
    fun backToLogin() {
        AppSettings.accessIssue.value = null
        sessionManager.logout()
        onBackToLogin()
    }

    // Worked cases: bootstrap "tos_required" with issue code "maintenance" gives "tos_required".
    // Bootstrap "active" or not loaded, with issue "maintenance", gives "maintenance". With
    // neither, the result is null, which falls through to the error or back-to-app branch.
    val state = bootstrap.value?.access_state?.takeIf { it != "active" } ?: issue?.code
    // The issue's text belongs to its own step: once that step is answered, the next one shows its own.
    val stepMessage = issue?.takeIf { it.code == state }?.message
    Scaffold(snackbarHost = { TaiSnackbarHost(snackbarHostState) }) { padding ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            val body = Modifier.widthIn(max = 560.dp).fillMaxWidth()
            // Branch order matters. Loading hides everything, the three known steps come next, any
            // other code is treated as a restriction, and only then the load error.
            when {
                loading.value -> TaiLoadingIndicator()
                state == "tos_required" -> {
                    Title("Условия использования")
                    Message(stepMessage ?: "Перед продолжением необходимо принять условия использования.")
                    // The legal pages are built on RetrofitClient.BASE_URL, so they come from the
                    // same server the api talks to.
                    OutlinedButton(onClick = { open(RetrofitClient.BASE_URL + "legal/terms") }, modifier = body, content = openTermsLabel)
                    Button(
                        onClick = {
                            scope.launch {
                                loading.value = true
                                try {
                                    // Acceptance is sent on IO, then refreshBootstrap gets the
                                    // holders it needs to reload. A failure lands in consentError
                                    // and hides the indicator, and the current step stays visible.
                                    withContext(Dispatchers.IO) { sendTosAcceptance(api, bootstrap) }
                                    refreshBootstrap(api, bootstrap, refreshKey, consentError, loading)
                                } catch (e: Exception) {
                                    consentError.value = e.toUserMessage("Не удалось сохранить согласие")
                                    loading.value = false
                                }
                            }
                        },
                        modifier = body,
                        content = acceptLabel,
                    )
                }
                state == "privacy_consent_required" -> {
                    Title("Согласие на обработку данных")
                    Message(stepMessage ?: "Перед продолжением необходимо подтвердить согласие на обработку персональных данных.")
                    OutlinedButton(onClick = { open(RetrofitClient.BASE_URL + "legal/privacy") }, modifier = body, content = openPolicyLabel)
                    OutlinedButton(onClick = { open(RetrofitClient.BASE_URL + "legal/consent") }, modifier = body, content = openConsentLabel)
                    // loading is set before the coroutine starts, so the buttons disappear on the
                    // same click. submitPrivacyConsent receives error and loading to report and
                    // reset.
                    Button(
                        onClick = {
                            loading.value = true
                            scope.launch { submitPrivacyConsent(api, bootstrap, refreshKey, error, loading) }
                        },
                        modifier = body,
                        content = agreeToDataProcessingLabel,
                    )
                    // Declining consent does not skip the step: it ends the session through
                    // backToLogin.
                    TextButton(onClick = ::backToLogin, modifier = body, content = disagreeAndExitLabel)
                }
                state == "date_of_birth_required" -> {
                    Title("Дата рождения")
                    Message(stepMessage ?: "Перед продолжением необходимо указать дату рождения.")
                    // LocalDate.toString prints the chosen date in ISO year-month-day form.
                    birthDate?.let { Message(it.toString()) }
                    OutlinedButton(onClick = { pickingDate = true }, modifier = body, content = selectLabel)
                    Button(
                        onClick = {
                            val date = birthDate ?: return@Button
                            loading.value = true
                            scope.launch { submitDateOfBirth(api, date, refreshKey, error, loading) }
                        },
                        enabled = birthDate != null,
                        modifier = body,
                        content = saveLabel,
                    )
                }
                // Any code other than the three steps lands here, and only "maintenance" gets its
                // own title.
                state != null -> {
                    Title(if (state == "maintenance") "Технические работы" else "Доступ ограничен")
                    Message(issue?.message ?: "Доступ ограничен")
                    issue?.reason?.let { Message(it) }
                    // Checking again is offered only with a session, because the load is skipped
                    // without one.
                    if (loggedIn) OutlinedButton(onClick = { refreshKey.intValue++ }, modifier = body, content = checkAgainLabel)
                    OutlinedButton(
                        onClick = {
                            val opened = runCatching {
                                // If the link cannot be opened, a snackbar is shown instead,
                                // launched in the screen's coroutine scope.
                                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                            }.isSuccess
                            if (!opened) scope.launch { ShowTelegramFailureSnackbar(snackbarHostState)() }
                        },
                        modifier = body,
                        content = openTelegramLabel,
                    )
                    TextButton(onClick = ::backToLogin, modifier = body, content = backToLoginLabel)
                }
                // Reached only when state is null, that is, when neither bootstrap nor the issue
                // names a step.
                error.value != null -> {
                    Message(error.value.orEmpty())
                    Button(onClick = { refreshKey.intValue++ }, modifier = body, content = retryLabel)
                    TextButton(onClick = ::backToLogin, modifier = body, content = backToLoginLabel)
                }
                else -> Button(onClick = onBackToApp, modifier = body, content = backToAppLabel)
            }
            // A load error appears under a step. When state is null, the error branch above
            // already shows it. A blank consentError shows nothing.
            val shownError = error.value?.takeIf { state != null } ?: consentError.value.takeIf { it.isNotBlank() }
            shownError?.let { LocalizedText(it, color = MaterialTheme.colorScheme.error, textAlign = TextAlign.Center) }
        }
    }

    // The dialog is composed outside the Scaffold, so it overlays whatever step is showing.
    if (pickingDate) {
        val pickerState = rememberDatePickerState()
        DatePickerDialog(
            onDismissRequest = { pickingDate = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        pickerState.selectedDateMillis?.let {
                            // The Material3 DatePicker reports the chosen day as UTC midnight.
                            // Reading it back at UTC keeps that day; in a zone west of UTC, it
                            // would become the previous day.
                            birthDate = Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate()
                        }
                        pickingDate = false
                    },
                    content = selectLabel,
                )
            },
            dismissButton = { TextButton(onClick = { pickingDate = false }, content = cancelLabel) },
        ) {
            DatePicker(state = pickerState)
        }
    }
}

@Composable
private fun Title(text: String) {
    // A centered heading used for the title of every step.
    LocalizedText(text, style = MaterialTheme.typography.headlineSmall, textAlign = TextAlign.Center)
}

@Composable
private fun Message(text: String) {
    // A centered body paragraph used for step texts, the reason and the chosen date.
    LocalizedText(text, style = MaterialTheme.typography.bodyLarge, textAlign = TextAlign.Center)
}
