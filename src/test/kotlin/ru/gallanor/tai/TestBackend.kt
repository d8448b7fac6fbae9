package ru.gallanor.tai

import android.content.Intent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.navigation3.runtime.NavKey
import androidx.test.core.app.ApplicationProvider
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import kotlinx.coroutines.sync.Mutex
import ru.gallanor.tai.data.access.AccessStateRefresher
import ru.gallanor.tai.data.local.SessionManager
import ru.gallanor.tai.data.remote.AppDataRepository
import ru.gallanor.tai.data.remote.AppVersionRepository
import ru.gallanor.tai.push.TaiMessagingService
import ru.gallanor.tai.ui.navigation.TaiNavigator
import ru.gallanor.tai.update.UpdateManager
import stubserver.ApkServer
import stubserver.SoftwareAndroidKeyStore
import stubserver.TaiServer

/**
 * The replacement server for this test JVM, with the host's parts the app needs under Robolectric: the
 * base-URL setting pointed at the server and a software AndroidKeyStore.
 */
object TestBackend {
    val server: TaiServer = TaiServer().start()

    init {
        System.setProperty("tai.api.base.url", server.baseUrl)
        // The server's HTTPS port (APK downloads) has a certificate it made at start: trust it, before any TLS.
        System.setProperty("javax.net.ssl.trustStore", server.trustStore.path)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        System.setProperty("javax.net.ssl.trustStorePassword", ApkServer.PASSWORD)
        SoftwareAndroidKeyStore.install()
    }
}

/**
 * Firebase's part, which cannot be had: after FirebaseMessaging.register() FCM starts the app's messaging
 * service with this installation's ID (action FCM_REGISTERED, extra "token"); here the ID is handed over so.
 */
fun deliverInstallationId(installationId: String) {
    val intent = Intent("com.google.firebase.messaging.FCM_REGISTERED").putExtra("token", installationId)
    Robolectric.buildService(TaiMessagingService::class.java, intent).create().get().handleIntent(intent)
}

/**
 * Starts the backend and clears the app's process-wide state before each test; with [loginAs], the
 * account is signed in (as a finished login leaves it) before the activity starts; [setUp] then
 * prepares the server (e.g. publishes a version).
 */
class BackendRule(private val loginAs: String? = null, private val setUp: TaiServer.() -> Unit = {}) : ExternalResource() {
    val server: TaiServer get() = TestBackend.server

    override fun before() {
        TestBackend.server
        AppDataRepository.clear()
        AppSettings.isAdmin.value = false
        AppSettings.language.value = "ru"
        // The app follows the device's language (English under Robolectric) until one is chosen; its
        // users run it in Russian.
        SessionManager(ApplicationProvider.getApplicationContext()).saveLanguage("ru")
        AppSettings.accessIssue.value = null
        AppSettings.pendingUpdate.value = null
        // The update check's 60-second cache and the download state outlive a test like a process would.
        AppVersionRepository::class.java.getDeclaredField("cached").apply { isAccessible = true }.set(null, null)
        UpdateManager.resetDownloadState()
        releaseLocksLeftWaiting()
        server.update {
            it.publishedVersion = null
            it.publishedBetaVersion = null
        }
        loginAs?.let { login(it) }
        server.setUp()
    }

    /**
     * A load the test before left in flight ends only once its main looper runs again, here; meanwhile the
     * caches' locks it holds would keep this test's loads waiting, as a new process would not: each cache
     * gets a fresh lock, and the access refresh may start again.
     */
    private fun releaseLocksLeftWaiting() {
        for (name in listOf("profile", "bootstrap")) {
            val cache = AppDataRepository::class.java.getDeclaredField(name).apply { isAccessible = true }.get(AppDataRepository)
            cache.javaClass.getDeclaredField("mutex").apply { isAccessible = true }.set(cache, Mutex())
        }
        AccessStateRefresher::class.java.getDeclaredField("backgroundJob").apply { isAccessible = true }.set(null, null)
    }

    fun login(username: String) {
        val token = server.createSession(username)
        SessionManager(ApplicationProvider.getApplicationContext())
            .saveSession(token, server.account(username).id, username)
    }
}

/**
 * The one node matching [matcher] that lies on screen (a closed drawer keeps its items composed off screen),
 * once there is one (what it belongs to may still be loading).
 */
fun androidx.compose.ui.test.junit4.ComposeTestRule.onVisible(matcher: androidx.compose.ui.test.SemanticsMatcher) =
    onAllNodes(matcher).let { nodes ->
        val onScreen = { nodes.fetchSemanticsNodes().indexOfFirst { it.boundsInRoot.left >= 0f && it.boundsInRoot.right > 0f } }
        waitUntil(10_000) { onScreen() >= 0 }
        nodes[onScreen()]
    }

/** Whether some node with this text lies on screen. */
fun androidx.compose.ui.test.junit4.ComposeTestRule.showsText(text: String) =
    onAllNodes(androidx.compose.ui.test.hasText(text)).fetchSemanticsNodes()
        .any { it.boundsInRoot.left >= 0f && it.boundsInRoot.right > 0f }

/** Waits until some node with this text lies on screen. */
fun androidx.compose.ui.test.junit4.ComposeTestRule.waitForText(text: String) = waitUntil(10_000) { showsText(text) }

/**
 * The access gate's date of birth, given as its users do: the picker opened, the first day of the month it
 * shows chosen and confirmed, then saved.
 */
fun androidx.compose.ui.test.junit4.ComposeTestRule.giveBirthDateOnTheFirstOfTheMonth() {
    onNodeWithText("Выбрать").performClick()
    onAllNodes(hasText(" 1, ", substring = true))[0].performClick()
    onAllNodesWithText("Выбрать")[1].performClick()
    onNodeWithText("Сохранить").performClick()
}

/** The route on top of the app's navigator. */
fun currentRoute(): NavKey = TaiNavigator.current!!.state.currentRoute
