/*
 * Drives the settings pages of a stub account and checks that each change reaches the server or
 * the local session and shows in the app. openSettings opens the settings tab from the bottom bar
 * and then an optional page. Tests then assert on the account read fresh from the server. One test
 * checks theme and accent by drawing the window into a bitmap and sampling a radio button's
 * colour, before and after the activity is recreated.
 */
package ru.gallanor.tai.ui.screens

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import java.time.temporal.ChronoUnit
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import ru.gallanor.tai.BackendRule
import ru.gallanor.tai.MainActivity
import ru.gallanor.tai.data.local.SessionManager
import ru.gallanor.tai.onVisible
import ru.gallanor.tai.showsText
import ru.gallanor.tai.waitForText
import stubserver.DeviceLink

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsTest {
    @get:Rule(order = 0)
    val backend = BackendRule(loginAs = "sofia")

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so every assertion sees the server's current account.
     */
    private val account get() = backend.server.account("sofia")

    private fun openSettings(page: String? = null) {
        compose.waitForText("Настройки")
        compose.onVisible(hasText("Настройки") and hasClickAction()).performClick()
        // This subtitle marks the settings home, which has to be shown before a page row is
        // clicked.
        compose.waitForText("Аккаунт, баланс и награды")
        // With no page given the test stays on the settings home; performScrollTo brings the row
        // on screen before it is clicked.
        page?.let { compose.onNodeWithText(it).performScrollTo().performClick() }
    }

    /** Scrolled to its end, the settings page ends above the bottom bar (performScrollTo may leave a row under it). */
    private fun scrollToEnd() =
        compose.onVisible(hasScrollAction()).performSemanticsAction(SemanticsActions.ScrollBy) { it(0f, 10_000f) }

    /**
     * Runs the back press through the activity's dispatcher on the UI thread, the same path as a
     * system back.
     */
    private fun back() = compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }

    @Test
    fun modelAndReplyLengthAreSavedToTheAccountAndComeBackOnReopening() {
        // A PRO account is allowed the PRO model, but not the ULTRA one tried below.
        backend.server.update { account.proUntil = it.now().plus(30, ChronoUnit.DAYS) }
        openSettings("Чат и ответы")
        compose.waitForText("Модель ответов")
        compose.onNodeWithText("Продвинутая · PRO").performClick()
        // Choosing "Продвинутая · PRO" saves "high" on the server.
        compose.waitUntil(10_000) { account.modelPreference == "high" }
        // Once the app has read the first save's answer (its snackbar may lie over the screen's foot, so
        // the next choice is clicked through its semantics).
        compose.waitForText("Настройки сохранены")
        compose.onNodeWithText("Развёрнуто").performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        // "Развёрнуто" saves the reply length "large".
        compose.waitUntil(10_000) { account.responseLength == "large" }

        // A PRO account cannot pick the ULTRA model: the app says so and keeps the saved one.
        compose.onNodeWithText("Максимальная · ULTRA").performClick()
        compose.waitForText("Эта модель доступна с подпиской ULTRA")
        // The refused choice leaves the saved model at "high" on the server.
        assertEquals("high", account.modelPreference)

        back()
        compose.onNodeWithText("Чат и ответы").performClick()
        compose.waitForText("Модель ответов")
        // After going back and reopening, both saved choices come back selected.
        compose.onNodeWithText("Продвинутая · PRO").assertIsSelected()
        compose.onNodeWithText("Развёрнуто").assertIsSelected()
    }

    /** The colour at the centre of the radio dot of the choice [text] (TaiSettingsChoices draws it in primary). */
    private fun radioDotColour(text: String): Int {
        // Lets the composition settle before the window is drawn.
        compose.waitForIdle()
        val bounds = compose.onNodeWithText(text).fetchSemanticsNode().boundsInWindow
        val root = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        compose.runOnUiThread { root.draw(Canvas(bitmap)) }
        // Used to turn dp into pixels: the dot centre lies 16 dp right of the text node's left
        // edge, for example 32 px at density 2.
        val dp = compose.activity.resources.displayMetrics.density
        // The row pads 4 dp, then the radio button's 2 dp padding and 10 dp radius.
        return bitmap.getPixel((bounds.left + 16 * dp).toInt(), bounds.center.y.toInt()).also {
            // The background, under the top bar at the window's corner.
            val background = bitmap.getPixel(4, 4)
            // A dark theme keeps the sum of red, green and blue under 180; for example, a
            // background of 0x202020 sums to 96.
            assertTrue("dark background", Color.red(background) + Color.green(background) + Color.blue(background) < 180)
        }
    }

    private fun assertTealAccent(colour: Int) {
        // A teal primary: green well above red, green and blue close (the base blue has blue well above green).
        assertTrue("teal primary: ${Integer.toHexString(colour)}", Color.green(colour) - Color.red(colour) > 30)
        // A blue such as red 0x30, green 0x60 and blue 0xE0 fails here, since its green and blue
        // differ by 128.
        assertTrue("teal primary: ${Integer.toHexString(colour)}", abs(Color.green(colour) - Color.blue(colour)) < 25)
    }

    @Test
    fun themeAndAccentRecolourTheAppAndSurviveARestart() {
        openSettings("Оформление")
        compose.waitForText("Тёмная")
        compose.onNodeWithText("Тёмная").performClick()
        compose.onNodeWithText("Бирюзовый").performScrollTo().performClick()
        // Scrolls back so the dark option's dot is on screen when it is sampled.
        compose.onNodeWithText("Тёмная").performScrollTo()
        assertTealAccent(radioDotColour("Тёмная"))

        // Recreates the activity, so the theme and accent must be restored from saved settings.
        compose.activityRule.scenario.recreate()
        compose.waitForText("Тёмная")
        compose.onNodeWithText("Тёмная").performScrollTo().assertIsSelected()
        assertTealAccent(radioDotColour("Тёмная"))
    }

    @Test
    fun englishRelabelsTheBottomBar() {
        openSettings("Язык приложения")
        // The language options turn enabled only once they can be chosen.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("English") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("English").performClick()
        // The page's own title switches to English at once.
        compose.waitForText("Language")
        back()
        compose.waitForText("Account, balance and rewards")
        for (label in listOf("Home", "Recent", "Characters", "Profile", "Settings")) {
            compose.onVisible(hasText(label) and hasClickAction()).assertExists()
        }
        // The language is also saved to the account on the server.
        compose.waitUntil(10_000) { account.language == "en" }
    }

    @Test
    fun aSavedKeyShowsMaskedAndDeletingItAsksFirst() {
        openSettings("API ключи")
        compose.waitForText("Gemini")
        // Both key providers start without a key.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Ключ не задан")).fetchSemanticsNodes().size == 2 }
        // The first text field belongs to the first provider, Gemini.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("AIzaSyTestKey1234567890")
        compose.onAllNodes(hasText("Сохранить"))[0].performClick()
        // The key is shown masked: its first four and last four characters around an ellipsis, so
        // "AIzaSyTestKey1234567890" shows as "AIza…7890".
        compose.waitForText("AIza…7890")
        // The server stores the full key, not the masked text.
        assertEquals("AIzaSyTestKey1234567890", account.apiKeys["gemini"])

        compose.onNodeWithContentDescription("Удалить").performClick()
        compose.onNodeWithText("перестанут работать", substring = true).assertExists()
        // Cancelling the confirmation keeps the key.
        compose.onNodeWithText("Отмена").performClick()
        assertTrue(compose.showsText("AIza…7890"))

        compose.onNodeWithContentDescription("Удалить").performClick()
        // The icon is matched by content description and the confirm button by text, so the two
        // "Удалить" nodes do not clash.
        compose.onNodeWithText("Удалить").performClick()
        compose.waitUntil(10_000) { !compose.showsText("AIza…7890") }
        assertNull(account.apiKeys["gemini"])
    }

    @Test
    fun approvingTheCodeAnotherDeviceShowsSignsThatDeviceIn() {
        // Registers a pending link under code "482913" that expires in 300 s; update returns the
        // same object it stored, so its approvedAccountId can be checked later.
        val link = backend.server.update { state ->
            DeviceLink("482913", "claim-token", "web", state.now().plusSeconds(300)).also { state.deviceLinks[it.code] = it }
        }
        openSettings()
        scrollToEnd()
        compose.onNodeWithText("Вход на другом устройстве").performClick()
        // Opening the section adds the code field further down, so the page is scrolled to its end
        // again.
        scrollToEnd()
        compose.onNode(hasSetTextAction()).performTextInput("482913")
        compose.onNodeWithText("Подтвердить").performClick()
        compose.waitForText("Вход подтверждён: web")
        // Approval links the other device to this account.
        assertEquals(account.id, link.approvedAccountId)
    }

    @Test
    fun loggingOutEndsTheSessionAndReturnsToLogin() {
        // The token is read before logging out so the server's session table can be checked for it
        // afterwards.
        val token = SessionManager(ApplicationProvider.getApplicationContext()).getToken()
        openSettings()
        scrollToEnd()
        compose.onNodeWithText("Выйти").performClick()
        // The login form's field label shows that the app returned to login.
        compose.waitForText("Имя пользователя Telegram")
        assertFalse(SessionManager(ApplicationProvider.getApplicationContext()).isLoggedIn())
        // The session is removed on the server as well as locally.
        assertFalse(backend.server.update { it.sessions.containsKey(token) })
    }
}
