package ru.gallanor.tai

import android.content.Context
import android.provider.Settings
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestName
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import ru.gallanor.tai.update.UpdateCheckResult
import ru.gallanor.tai.update.UpdateManager

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class UpdateTest {
    @get:Rule(order = 0)
    val test = TestName()

    // The build makes the APK of version 98 "1.12.12" (pom.xml update.version.*); the app is 97. The
    // beta test publishes it as a beta only, leaving the stable version the app's own.
    @get:Rule(order = 1)
    val backend = BackendRule(loginAs = "alice") {
        publishVersion(98, "1.12.12", "Исправления ошибок", beta = test.methodName.startsWith("beta"))
    }

    @get:Rule(order = 2)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun aNewerVersionIsOfferedAndItsApkDownloadedOverHttpsAndChecked() {
        compose.waitUntil(10_000) { compose.showsText("Доступно обновление 1.12.12") }
        assertTrue(compose.showsText("Исправления ошибок"))
        val app = shadowOf(compose.activity.application)

        // Installing other apps needs the user's leave first: the system's page for it is opened.
        compose.onNodeWithText("Обновить").performClick()
        val permission = app.nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, permission.action)
        assertEquals("package:ru.gallanor.tai", permission.dataString)

        // Granted, the APK comes from the server's HTTPS port. Robolectric's PackageManager reads its
        // package and version but, asked for its signers, refuses it as the unsigned file it is
        // (README): UpdateManager's refusal, and no installer is started.
        shadowOf(compose.activity.packageManager).setCanRequestPackageInstalls(true)
        compose.onNodeWithText("Обновить").performClick()
        compose.waitUntil(20_000) { compose.showsText("Файл обновления не является корректным APK") }
        compose.onNodeWithText("Повторить").assertExists()
        assertNull(app.nextStartedActivity)
    }

    @Test
    fun betaOnlyCountsWhenBetaUpdatesAreOnAndNoNewerVersionOpensNoDialog() {
        assertEquals(UpdateCheckResult.UpToDate, runBlocking { UpdateManager.checkForUpdate() })
        compose.waitForIdle()
        assertNull(AppSettings.pendingUpdate.value)
        assertFalse(compose.showsText("Доступно обновление 1.12.12"))

        // What the settings' beta switch stores.
        compose.activity.getSharedPreferences("tai_session_prefs", Context.MODE_PRIVATE).edit()
            .putBoolean("beta_updates_enabled", true).commit()
        val beta = runBlocking { UpdateManager.checkForUpdate() } as UpdateCheckResult.Available
        assertEquals(98 to "1.12.12", beta.info.versionCode to beta.info.versionName)
    }
}
