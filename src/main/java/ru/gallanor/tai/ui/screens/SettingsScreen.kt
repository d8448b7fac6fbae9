/*
 * Renders the settings tab and runs logout. The view model's settings and a one-time fetch of the
 * account profile feed SettingsOverview, together with the navigation callbacks passed in. Logout
 * is a single coroutine guarded by a local flag. It unregisters this device's push installation,
 * tells the server, then clears the local session, the repository cache and the admin flag, and
 * only then calls onLoggedOut.
 */
package ru.gallanor.tai.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.launch
import ru.gallanor.tai.AppSettings
import ru.gallanor.tai.data.api.RetrofitClient
import ru.gallanor.tai.data.local.AccountProfile
import ru.gallanor.tai.data.local.SessionManager
import ru.gallanor.tai.data.remote.AppDataRepository
import ru.gallanor.tai.push.PushNotificationManager
import ru.gallanor.tai.ui.components.LocalBottomNavigationInset
import ru.gallanor.tai.ui.components.TaiSnackbarHost
import ru.gallanor.tai.ui.components.TaiTopAppBar
import ru.gallanor.tai.ui.localization.tr
import ru.gallanor.tai.ui.viewmodels.SettingsViewModel

/** The settings tab (SettingsRoute): the account, the rows into each settings page, and logout. */
@Composable
fun SettingsScreen(
    sessionManager: SessionManager,
    onOpenDrawer: () -> Unit,
    onOpenCategory: (SettingsCategory) -> Unit,
    onOpenProfile: () -> Unit,
    onOpenApiKeys: () -> Unit,
    onOpenAdmin: () -> Unit,
    onLoggedOut: () -> Unit,
    viewModel: SettingsViewModel = viewModel(),
) {
    // May be null until the view model has settings, so the username below falls back to the one
    // the session manager stores.
    val settings by viewModel.settings.collectAsStateWithLifecycle()
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // Plain remember with no reset anywhere here: once set, every later logout tap is ignored for
    // as long as this composition lives.
    var isLoggingOut by remember { mutableStateOf(false) }
    // Starts as null and runs once, because it has no keys. Any exception from getProfile is
    // swallowed, so SettingsOverview simply receives a null profile when the fetch fails.
    val accountProfile by produceState<AccountProfile?>(null) {
        value = runCatching { AppDataRepository.getProfile() }.getOrNull()
            ?.let { AccountProfile(it.user_id, it.username, it.profile_id, it.avatar_url) }
    }

    // Given the same SnackbarHostState that the Scaffold's TaiSnackbarHost shows, so whatever it
    // posts appears in this screen's snackbar area.
    SettingsFeedback(viewModel, snackbarHostState)

    Scaffold(
        topBar = {
            TaiTopAppBar(
                title = "Настройки",
                navigationIcon = {
                    IconButton(onClick = onOpenDrawer) { Icon(Icons.Default.Menu, contentDescription = tr("Открыть меню")) }
                },
            )
        },
        snackbarHost = { TaiSnackbarHost(snackbarHostState) },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(start = 16.dp, end = 16.dp, bottom = 16.dp + LocalBottomNavigationInset.current),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // If the view model has no settings yet and the session has no stored username, this
            // becomes an empty string, not null.
            SettingsOverview(
                username = settings?.username ?: sessionManager.getUsername().orEmpty(),
                onOpenCategory = onOpenCategory,
                onOpenProfile = onOpenProfile,
                onOpenApiKeys = onOpenApiKeys,
                onOpenAdmin = onOpenAdmin,
                isAdmin = AppSettings.isAdmin.value,
                onLogout = {
                    if (!isLoggingOut) {
                        // Set before launching, so a second tap that arrives while the coroutine
                        // is still running does nothing.
                        isLoggingOut = true
                        // The scope belongs to this composition, so leaving the screen mid-logout
                        // cancels the remaining steps.
                        scope.launch {
                            // This device's push installation is removed with the session's token first;
                            // the session ends here whatever the server answers.
                            PushNotificationManager.unregisterCurrentInstallation(sessionManager.getToken())
                            // runCatching means a network or server failure here does not stop the
                            // local logout that follows.
                            runCatching { RetrofitClient.api.logout() }
                            // The token was already read for the push call above, before the
                            // session is ended here.
                            sessionManager.logout()
                            // Clears the shared repository so data from this account is not served
                            // to the next login.
                            AppDataRepository.clear()
                            // Reset so that a different account logging in next does not see the
                            // admin entry.
                            AppSettings.isAdmin.value = false
                            // Called last, after every piece of local state has been cleared.
                            onLoggedOut()
                        }
                    }
                },
                accountProfile = accountProfile,
            )
        }
    }
}
