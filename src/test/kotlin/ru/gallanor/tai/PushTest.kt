/*
 * Checks that a push installation ID handed to the app is registered on the server under alice's
 * account, and that unregistering with the session's token before logging out removes it there.
 */
package ru.gallanor.tai

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import ru.gallanor.tai.data.local.SessionManager
import ru.gallanor.tai.push.PushNotificationManager

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PushTest {
    @get:Rule(order = 0)
    val backend = BackendRule(loginAs = "alice")

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * toSet copies the list inside update, so later server changes do not alter the value already
     * read.
     */
    private fun installations() = backend.server.update { it.accountByName("alice")!!.pushInstallations.toSet() }

    @Test
    fun theInstallationIdFirebaseGivesReachesTheServerAndLoggingOutRemovesIt() {
        deliverInstallationId("fid-alice-phone")
        // Registration is asynchronous, so the test polls the server until exactly this ID
        // appears.
        compose.waitUntil(10_000) { installations() == setOf("fid-alice-phone") }

        // What the settings' logout does first: unregister with the session's token, then end the session.
        val session = SessionManager(compose.activity)
        PushNotificationManager.unregisterCurrentInstallation(session.getToken())
        session.logout()
        compose.waitUntil(10_000) { installations().isEmpty() }
    }
}
