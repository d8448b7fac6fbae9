/*
 * Sets up push notifications by creating a notification channel and a FirebaseApp, taking the
 * existing default app or building one from BuildConfig values, and then requesting FCM
 * registration. onRegistered saves an installation ID in private preferences and uploads it when a
 * user is logged in, and unregisterCurrentInstallation later removes it using a session token.
 * initialize must run first: firebaseReady and applicationContext are set only there, and the
 * other methods return early without them. Network calls run on an IO scope with a SupervisorJob,
 * so one failed call does not cancel the others, and every failure is only logged.
 */
package ru.gallanor.tai.push

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.SystemClock
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import ru.gallanor.tai.BuildConfig
import ru.gallanor.tai.data.api.PushInstallationRequest
import ru.gallanor.tai.data.api.RetrofitClient
import ru.gallanor.tai.data.local.SessionManager

object PushNotificationManager {
    private const val TAG = "TaiPush"
    private const val PREFS_NAME = "tai_push"
    private const val KEY_INSTALLATION_ID = "firebase_installation_id"
    private const val KEY_PERMISSION_REQUESTED = "notification_permission_requested"
    /**
     * One hour: 60 * 60 * 1000 = 3,600,000 ms.
     */
    private const val REGISTRATION_REFRESH_INTERVAL_MS = 60 * 60 * 1000L

    const val CHANNEL_ID = "broadcasts"

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    @Volatile
    private var applicationContext: Context? = null
    @Volatile
    private var firebaseReady = false
    /**
     * Together with lastRefreshElapsedRealtime this throttles refreshRegistration; -1 means no
     * successful registration has been recorded for a user.
     */
    @Volatile
    private var lastRefreshUserId = -1L
    @Volatile
    private var lastRefreshElapsedRealtime = 0L

    fun initialize(context: Context) {
        val appContext = context.applicationContext
        applicationContext = appContext
        createNotificationChannel(appContext)

        firebaseReady = initializeFirebase(appContext)
        if (!firebaseReady) return

        refreshRegistration()
    }

    fun isConfigured(): Boolean = firebaseReady

    fun refreshRegistration() {
        if (!firebaseReady) return

        // A missing session manager or user ID becomes -1, which always counts as a reason to
        // register.
        val userId = RetrofitClient.sessionManager?.getUserId() ?: -1L
        val now = SystemClock.elapsedRealtime()
        // Only a repeat call for the same positive user within an hour is skipped. For example, if
        // user 42 registered at elapsed 1,000,000 ms, a call at 4,000,000 returns (3,000,000 <
        // 3,600,000), but a call at 4,600,000 registers again.
        val shouldRegister = userId <= 0L ||
            lastRefreshUserId != userId ||
            now - lastRefreshElapsedRealtime >= REGISTRATION_REFRESH_INTERVAL_MS
        if (!shouldRegister) return

        // Catches synchronous throws from getInstance or register; failures of the returned task
        // go to the failure listener instead.
        runCatching {
            FirebaseMessaging.getInstance().apply {
                isAutoInitEnabled = true
            }.register()
                .addOnSuccessListener {
                    // Throttle state is recorded only for a real user, so a registration made
                    // while logged out never suppresses the one after login.
                    if (userId > 0L) {
                        lastRefreshUserId = userId
                        lastRefreshElapsedRealtime = SystemClock.elapsedRealtime()
                    }
                }
                .addOnFailureListener { error ->
                    Log.w(TAG, "FCM registration failed", error)
                }
        }.onFailure { error ->
            Log.w(TAG, "FCM registration is unavailable", error)
        }
    }

    fun onRegistered(installationId: String) {
        val context = applicationContext ?: return
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit {
                putString(KEY_INSTALLATION_ID, installationId)
            }

        val sessionManager = RetrofitClient.sessionManager
            ?: SessionManager(context).also { RetrofitClient.sessionManager = it }
        // The ID has already been saved at this point, so unregisterCurrentInstallation can find
        // it even if it was never uploaded.
        if (!sessionManager.isLoggedIn()) return

        scope.launch {
            runCatching {
                RetrofitClient.api.registerPushInstallation(
                    PushInstallationRequest(installationId)
                )
            }.onFailure { error ->
                Log.w(TAG, "Failed to upload Firebase installation ID", error)
            }
        }
    }

    fun unregisterCurrentInstallation(sessionToken: String?) {
        val context = applicationContext ?: return
        val installationId = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_INSTALLATION_ID, null)
            ?: return
        // The same token is sent as a Bearer header and as a tai_session cookie value; a null or
        // blank token means nothing is sent.
        val token = sessionToken?.trim().orEmpty()
        if (token.isBlank()) return

        scope.launch {
            runCatching {
                RetrofitClient.api.unregisterPushInstallation(
                    "Bearer $token",
                    "tai_session=$token",
                    PushInstallationRequest(installationId)
                )
            }.onFailure { error ->
                Log.w(TAG, "Failed to remove Firebase installation ID", error)
            }
        }
    }

    fun shouldRequestPermission(context: Context): Boolean {
        // Below Android 13 (TIRAMISU), POST_NOTIFICATIONS is not a runtime permission, so there is
        // nothing to ask.
        if (!firebaseReady || Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return false
        if (
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED
        ) {
            return false
        }

        // Returns true only until markPermissionRequested has been called; a later denial does not
        // reset the flag.
        return !context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getBoolean(KEY_PERMISSION_REQUESTED, false)
    }

    fun markPermissionRequested(context: Context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit {
                putBoolean(KEY_PERMISSION_REQUESTED, true)
            }
    }

    private fun initializeFirebase(context: Context): Boolean {
        // getInstance throws when there is no default app, and runCatching turns that into null.
        if (runCatching { FirebaseApp.getInstance() }.getOrNull() != null) return true

        // Without a default FirebaseApp and without the build's client configuration, push stays disabled.
        if (
            BuildConfig.FIREBASE_APPLICATION_ID.isBlank() ||
            BuildConfig.FIREBASE_API_KEY.isBlank() ||
            BuildConfig.FIREBASE_PROJECT_ID.isBlank() ||
            BuildConfig.FIREBASE_SENDER_ID.isBlank()
        ) {
            Log.w(TAG, "Firebase client configuration is missing; push is disabled")
            return false
        }

        val options = FirebaseOptions.Builder()
            .setApplicationId(BuildConfig.FIREBASE_APPLICATION_ID)
            .setApiKey(BuildConfig.FIREBASE_API_KEY)
            .setProjectId(BuildConfig.FIREBASE_PROJECT_ID)
            .setGcmSenderId(BuildConfig.FIREBASE_SENDER_ID)
            .build()
        FirebaseApp.initializeApp(context, options)
        return true
    }

    private fun createNotificationChannel(context: Context) {
        // Notification channels exist only from Android 8 (O).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return

        NotificationChannel(
            CHANNEL_ID,
            "Новости T-AI",
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = "Новости и важные сообщения T-AI"
        }.also { channel ->
            context.getSystemService(NotificationManager::class.java)
                ?.createNotificationChannel(channel)
        }
    }
}
