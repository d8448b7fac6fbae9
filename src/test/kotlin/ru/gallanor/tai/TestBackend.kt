package ru.gallanor.tai

import androidx.test.core.app.ApplicationProvider
import org.junit.rules.ExternalResource
import ru.gallanor.tai.data.local.SessionManager
import ru.gallanor.tai.data.remote.AppDataRepository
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
        SoftwareAndroidKeyStore.install()
    }
}

/**
 * Starts the backend and clears the app's process-wide state before each test; with [loginAs], the
 * account is signed in (as a finished login leaves it) before the activity starts.
 */
class BackendRule(private val loginAs: String? = null) : ExternalResource() {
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
        loginAs?.let { login(it) }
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
