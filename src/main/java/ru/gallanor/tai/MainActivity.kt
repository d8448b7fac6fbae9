/*
 * Hosts the app's single screen tree and keeps a periodic server heartbeat going while the
 * activity is visible. onCreate connects shared singletons to one SessionManager and copies stored
 * preferences into AppSettings before composing. It then starts an update check and renders the
 * themed navigation graph. onStart launches a loop that refreshes access state and sends a
 * heartbeat at most once per HEARTBEAT_INTERVAL_MS, and onStop cancels that loop.
 */
package ru.gallanor.tai

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.SideEffect
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import ru.gallanor.tai.data.access.AccessStateRefresher
import ru.gallanor.tai.data.api.RetrofitClient
import ru.gallanor.tai.data.local.CharacterCreationDraftStore
import ru.gallanor.tai.data.local.ChatDraftStore
import ru.gallanor.tai.data.local.SessionManager
import ru.gallanor.tai.push.PushNotificationManager
import ru.gallanor.tai.ui.navigation.TaiNavGraph
import ru.gallanor.tai.ui.theme.AppTheme
import ru.gallanor.tai.ui.theme.TaiTheme
import ru.gallanor.tai.update.UpdateCheckResult
import ru.gallanor.tai.update.UpdateManager

/**
 * Two minutes, i.e. 120000 ms.
 */
const val HEARTBEAT_INTERVAL_MS = 2 * 60 * 1000L

/**
 * Returns how long to wait before the next heartbeat. For example, a last attempt at 1000 and now
 * at 61000 gives 60000 elapsed, so the wait is 60000. Elapsed time of two minutes or more gives 0,
 * and a negative elapsed time is clamped, so the result never exceeds the interval.
 */
fun heartbeatDelayMillis(nowMillis: Long, lastAttemptMillis: Long): Long {
    // A non-positive timestamp means no attempt has been recorded yet, so the heartbeat is due at
    // once.
    if (lastAttemptMillis <= 0L) return 0L
    return (HEARTBEAT_INTERVAL_MS - (nowMillis - lastAttemptMillis).coerceAtLeast(0L)).coerceAtLeast(0L)
}

class MainActivity : ComponentActivity() {

    private lateinit var sessionManager: SessionManager
    private var heartbeatJob: Job? = null
    /**
     * Holds a SystemClock.elapsedRealtime value. It is not reset in onStop, so a quick stop and
     * start still waits out the remainder of the interval.
     */
    private var lastHeartbeatAttemptAtMs: Long = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        // Applies a default edge-to-edge setup; the SideEffect below reapplies it with a
        // theme-specific bar style.
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)

        // These singletons are set up before setContent so composables and network calls find them
        // ready.
        sessionManager = SessionManager(applicationContext)
        RetrofitClient.sessionManager = sessionManager
        ChatDraftStore.init(applicationContext)
        CharacterCreationDraftStore.init(applicationContext)
        PushNotificationManager.initialize(applicationContext)

        // Copying stored settings first means the first composition already uses the saved values.
        AppSettings.language.value = sessionManager.getLanguage()
        AppSettings.themeMode.value = sessionManager.getTheme()
        AppSettings.useMonetColors.value = sessionManager.getUseMonetColors()
        AppSettings.accentColor.value = sessionManager.getAccentColor()
        AppSettings.chatFontSizePreset.value = sessionManager.getChatFontSize()
        AppSettings.fontFamilyMode.value = sessionManager.getFontFamily()
        // A missing cached status counts as not admin; only an explicit true grants it.
        AppSettings.isAdmin.value = sessionManager.getCachedAdminStatus() == true
        AppSettings.chatBackdropEnabled.value = sessionManager.getChatBackdropEnabled()
        AppSettings.interfaceStyle.value = sessionManager.getInterfaceStyle()
        AppSettings.glassStyle.value = sessionManager.getGlassStyle()
        AppSettings.reduceVisualEffects.value = sessionManager.getReduceVisualEffects()
        AppSettings.iconColorStyle.value = sessionManager.getIconColorStyle()
        AppSettings.iconDepth.value = sessionManager.getIconDepth()
        val bottomNavigationEnabled = sessionManager.getBottomNavigationEnabled()
        val sideDrawerEnabled = sessionManager.getSideDrawerEnabled()
        AppSettings.bottomNavigationEnabled.value = bottomNavigationEnabled
        AppSettings.bottomNavigationStyle.value = sessionManager.getBottomNavigationStyle()
        // The side drawer is forced on when the bottom bar is off, so some navigation is always available
        AppSettings.sideDrawerEnabled.value = sideDrawerEnabled || !bottomNavigationEnabled
        // Saves the forced drawer setting so the stored value matches what AppSettings now holds.
        if (!bottomNavigationEnabled && !sideDrawerEnabled) {
            sessionManager.saveSideDrawerEnabled(true)
        }

        lifecycleScope.launch {
            // Runs in lifecycleScope and is cancelled with the activity. An available update is
            // stored for the UI, a failure shows a toast, and up-to-date does nothing.
            when (val result = UpdateManager.checkForUpdate()) {
                is UpdateCheckResult.Available -> AppSettings.pendingUpdate.value = result.info
                is UpdateCheckResult.Failed -> Toast.makeText(applicationContext, result.message, Toast.LENGTH_SHORT).show()
                is UpdateCheckResult.UpToDate -> Unit
            }
        }

        // This property exists only on API 29 and later; it turns off the system contrast scrim
        // behind the navigation bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isNavigationBarContrastEnforced = false
        }

        setContent {
            // Any unrecognised or missing theme string falls back to following the system.
            val effectiveTheme = when (AppSettings.themeMode.value) {
                "light" -> AppTheme.LIGHT
                "dark" -> AppTheme.DARK
                "amoled" -> AppTheme.AMOLED
                else -> AppTheme.SYSTEM
            }
            val isDarkForSystemBars = when (effectiveTheme) {
                AppTheme.LIGHT -> false
                AppTheme.DARK, AppTheme.AMOLED -> true
                // Follows the device's dark mode setting at composition time.
                AppTheme.SYSTEM -> isSystemInDarkTheme()
            }
            // Runs after each successful recomposition, so the bar icons follow theme changes.
            // Transparent scrims are used and the lambda ignores its argument, returning the
            // computed darkness.
            SideEffect {
                val style = SystemBarStyle.auto(
                    Color.TRANSPARENT,
                    Color.TRANSPARENT
                ) { _ -> isDarkForSystemBars }
                enableEdgeToEdge(statusBarStyle = style, navigationBarStyle = style)
            }

            TaiTheme(
                appTheme = effectiveTheme,
                useMonetColors = AppSettings.useMonetColors.value,
                accentColor = AppSettings.accentColor.value,
                fontFamilyMode = AppSettings.fontFamilyMode.value
            ) {
                TaiNavGraph(sessionManager = sessionManager)
            }
        }
    }

    override fun onStart() {
        super.onStart()

        // Cancels any leftover job so only one heartbeat loop runs.
        heartbeatJob?.cancel()
        heartbeatJob = lifecycleScope.launch {
            while (isActive) {
                // When logged out, the loop sleeps a full interval and then checks again.
                if (!sessionManager.isLoggedIn()) {
                    delay(HEARTBEAT_INTERVAL_MS)
                    continue
                }

                AccessStateRefresher.refreshIfDue(sessionManager)

                // The refresh may end the session, so login is checked again. Looping back without
                // a delay is fine, because the logged-out branch above delays.
                if (!sessionManager.isLoggedIn()) {
                    continue
                }

                val remainingDelay = heartbeatDelayMillis(
                    nowMillis = SystemClock.elapsedRealtime(),
                    lastAttemptMillis = lastHeartbeatAttemptAtMs
                )
                // Waits only the unexpired part of the interval, then loops to recheck login and
                // refresh before sending.
                if (remainingDelay > 0L) {
                    delay(remainingDelay)
                    continue
                }

                // Recorded before the call, so a failed heartbeat still counts and retries stay
                // spaced.
                lastHeartbeatAttemptAtMs = SystemClock.elapsedRealtime()
                runCatching { RetrofitClient.api.sendHeartbeat() }

                delay(HEARTBEAT_INTERVAL_MS)
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // Cancelling here stops heartbeats while the activity is not visible.
        heartbeatJob?.cancel()
        heartbeatJob = null
    }
}
