/*
 * Runs the sign-in flow end to end: MainActivity under Robolectric talks to the server that
 * BackendRule provides. LoginTest types a Telegram username, reads the code the server recorded
 * for that name and walks the access gate's screens to Главная. It then checks what the app stored
 * in SessionManager against the server's account. SessionEndTest checks that a session the server
 * drops sends the app back to login, and that a SessionValue load started for one user is never
 * delivered to the next. In every class the backend rule has order 0, so it wraps the compose rule
 * and is running before the activity starts.
 */
package ru.gallanor.tai

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import androidx.compose.ui.test.onRoot
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import ru.gallanor.tai.data.local.SessionManager
import ru.gallanor.tai.data.remote.SessionValue

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LoginTest {
    @get:Rule(order = 0)
    val backend = BackendRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Takes the first node that both accepts text and carries the label; with onAllNodes a second
     * match does not fail the lookup, and no match at all fails on the index.
     */
    private fun field(label: String) = compose.onAllNodes(hasSetTextAction() and hasText(label))[0]

    /**
     * Polls the semantics tree for up to 10 000 ms and fails the test if the text never appears.
     */
    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun requestCode(username: String) {
        field("Имя пользователя Telegram").performTextInput(username)
        compose.onNodeWithText("Получить код").performClick()
        // The Войти button appearing is taken as the sign that the server accepted the request and
        // the code step is shown.
        waitForText("Войти")
    }

    @Test
    fun aFirstSignInWithTheCodeSentPassesTheAccessGateAndReachesTheApp() {
        requestCode("alice")
        // lastCode is nullable, so the !! fails the test at once if no code was recorded for
        // alice.
        field("Код").performTextInput(backend.server.lastCode("alice")!!)
        compose.onNodeWithText("Войти").performClick()

        // The gate asks in this order: terms first, then data consent, then the birth date.
        waitForText("Принимаю")
        compose.onNodeWithText("Принимаю").performClick()
        waitForText("Согласен на обработку данных")
        compose.onNodeWithText("Согласен на обработку данных").performClick()
        waitForText("Дата рождения")
        compose.onNodeWithText("Перед продолжением необходимо указать дату рождения.").assertExists()
        compose.giveBirthDateOnTheFirstOfTheMonth()

        waitForText("Главная")
        // A SessionManager built over the running activity reads what the app stored after
        // sign-in.
        val session = SessionManager(compose.activity)
        val account = backend.server.account("alice")
        assertEquals("alice", session.getUsername())
        assertEquals(account.id, session.getUserId())
        assertEquals("active", account.accessState)
        // Day 1 matches the date the helper enters, as its name says.
        assertEquals(1, account.dateOfBirth!!.dayOfMonth)
    }

    @Test
    fun aWrongCodeShowsTheServersErrorAndAnEmptyUsernameIsRefused() {
        compose.onNodeWithText("Получить код").assertIsNotEnabledOrStaysOnLogin()
        requestCode("bob")
        // Picks a code that cannot be the one sent: if the server sent 000000 the test types
        // 111111, otherwise it types 000000.
        val wrong = if (backend.server.lastCode("bob") == "000000") "111111" else "000000"
        field("Код").performTextInput(wrong)
        compose.onNodeWithText("Войти").performClick()

        // After one wrong code the app shows the server's message, here with 4 attempts left.
        waitForText("Неверный код. Осталось попыток: 4.")
        assertTrue(!SessionManager(compose.activity).isLoggedIn())
    }

    /** With no username the button does nothing: no code is requested and the screen stays. */
    private fun androidx.compose.ui.test.SemanticsNodeInteraction.assertIsNotEnabledOrStaysOnLogin() {
        // runCatching lets the check pass whether the click throws or does nothing; only the login
        // title still being shown is asserted.
        runCatching { performClick() }
        compose.waitForIdle()
        compose.onNodeWithText("Вход в аккаунт").assertExists()
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SessionEndTest {
    @get:Rule(order = 0)
    val backend = BackendRule(loginAs = "dora")

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun aRejectedSessionOnALaterCallBringsBackTheLoginScreen() {
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Главная").fetchSemanticsNodes().isNotEmpty() }
        // Clearing every session on the server makes the app's stored token invalid for its next
        // call.
        backend.server.update { state -> state.sessions.clear() }

        // The drawer's random character asks the server, which now answers 401.
        compose.onRoot().performTouchInput { swipeRight() }
        compose.onNodeWithText("Случайный персонаж").performClick()

        // The username field appearing again shows the app has returned to the login screen.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Имя пользователя Telegram").fetchSemanticsNodes().isNotEmpty() }
        assertTrue(!SessionManager(compose.activity).isLoggedIn())
    }

    @Test
    fun aLoadStillInFlightForThePreviousUserIsNotHandedToTheNextOne() = runBlocking {
        val profile = SessionValue<String, String>(60_000L)
        var signedIn = "dora"
        val dorasAnswer = CompletableDeferred<String>()
        // runCatching keeps Dora's expected failure inside the Result, so the failure does not
        // reach runBlocking.
        val dorasLoad = async { runCatching { profile.get("dora", { signedIn }) { dorasAnswer.await() } } }
        // runBlocking runs on one thread, so yield gives Dora's load its turn; the load starts and
        // suspends on dorasAnswer while Dora is still the signed-in user.
        yield()
        signedIn = "erin"
        val erinsLoad = async { profile.get("erin", { signedIn }) { "erin's profile" } }
        yield()
        // Dora's answer arrives only after the user has switched and Erin's load has started,
        // which is the race under test.
        dorasAnswer.complete("dora's profile")

        assertEquals("erin's profile", erinsLoad.await())
        // The late answer for Dora ends her load with a failure instead of a value.
        assertTrue(dorasLoad.await().isFailure)
    }
}
