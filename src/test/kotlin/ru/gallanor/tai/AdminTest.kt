/*
 * Drives the admin panel end to end under Robolectric against the stub backend, checking results
 * both on screen and in the server's state. AdminTest logs in an admin, goes through the drawer to
 * a panel tab and acts there: banning, granting PRO and approving a character revision.
 * AdminAccessTest logs in a plain account and expects both the UI and a direct HTTP call to refuse
 * admin actions. BackendRule has order 0 and the compose rule order 1, so the backend rule wraps
 * the activity's start.
 */
package ru.gallanor.tai

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import ru.gallanor.tai.data.remote.AppDataRepository
import ru.gallanor.tai.ui.navigation.AdminRoute
import ru.gallanor.tai.ui.navigation.TaiNavigator
import stubserver.Character
import stubserver.submitRevision

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AdminTest {
    /**
     * The admin flag is set on the stub account while the rule is built, before the activity
     * starts.
     */
    @get:Rule(order = 0)
    val backend = BackendRule(loginAs = "ada").apply { server.account("ada").isAdmin = true }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so each use reads the rule's server.
     */
    private val server get() = backend.server

    /** Through the drawer, as an admin reaches the panel, then to [tab]. */
    private fun openAdmin(tab: String) {
        compose.waitForText("Главная")
        compose.onRoot().performTouchInput { swipeRight() }
        // The entry is at the foot of the drawer, below the fold of a small screen.
        val entry = hasText("Админка") and hasClickAction()
        // Waits up to ten seconds for the entry to appear in the semantics tree. performScrollTo
        // then brings it into view before the click.
        compose.waitUntil(10_000) { compose.onAllNodes(entry).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(entry).performScrollTo().performClick()
        compose.waitForText(tab)
        // The tab label must also be clickable, so plain text with the same words is not matched.
        compose.onNode(hasText(tab) and hasClickAction()).performClick()
    }

    /** Finds the user on the Users tab and confirms [action] on their card. */
    private fun actOnUser(username: String, action: String) {
        openAdmin("Пользователи")
        // onNode needs exactly one match, so the search box must be the tab's only editable field.
        compose.onNode(hasSetTextAction()).performTextInput(username)
        // The list counts as filtered once the target's card shows and the admin's own @ada card
        // is gone. This keeps the action from landing on another card.
        compose.waitUntil(10_000) { compose.showsText("@$username") && !compose.showsText("@ada") }
        compose.onNodeWithText(action).performClick()
        compose.onNodeWithText("Подтвердить").performClick()
    }

    @Test
    fun aBannedUsersNextRequestLandsThemOnLoginWithTheNotice() {
        // Starts boris as active so his card offers the ban button.
        server.update { server.account("boris").accessState = "active" }
        actOnUser("boris", "Забанить")
        compose.waitForText("Пользователь заблокирован")
        // The card switching to the unban action shows the ban took effect.
        compose.waitUntil(10_000) { compose.showsText("Разбанить") }

        // Bob's app makes its next call with his session.
        backend.login("boris")
        compose.onRoot().performTouchInput { swipeRight() }
        // Any screen that calls the server works here. The test expects the refusal to show the
        // block notice with its source, the ban message and a way back to login.
        compose.onVisible(hasText("Случайный персонаж")).performClick()
        compose.waitForText("Заблокирован через T-AI Android")
        compose.onNodeWithText("Аккаунт заблокирован.").assertExists()
        compose.onNodeWithText("Вернуться ко входу").performClick()
        compose.waitForText("Имя пользователя Telegram")
    }

    @Test
    fun grantedProShowsOnTheUsersProfile() {
        // Clears any earlier PRO so the expiry comes from this grant alone.
        server.update { server.account("carl").proUntil = null }
        actOnUser("carl", "PRO +1 мес.")
        compose.waitForText("PRO выдан на месяц")
        // Reads the expiry the grant set on the server and keeps its first ten characters, which
        // are expected after "PRO до" on the profile.
        val until = server.update { server.account("carl").proUntil!! }.toString().take(10)

        backend.login("carl")
        // Clears the repository's data so the profile is loaded for the new session.
        AppDataRepository.clear()
        compose.onNodeWithContentDescription("Назад").performClick()
        compose.onVisible(hasText("Профиль") and hasClickAction()).performClick()
        compose.waitForText("PRO до $until")
    }

    @Test
    fun anApprovedRevisionMakesTheCharacterPublicInTheCatalog() {
        // Adds a private character by dora with a submitted revision, so it waits in moderation
        // and is absent from the public catalog.
        val lighthouse = server.update { state ->
            Character(
                "lab-test-1", "Смотритель маяка", "Старый смотритель, который знает все штормы.", listOf(1),
                prompt = "Ты — смотритель маяка.", startMessage = "Снова шторм.", isPublic = false,
                authorId = server.account("dora").id,
            ).also {
                state.characters += it
                state.submitRevision(it)
            }
        }
        try {
            openAdmin("Модерация")
            compose.waitForText("Смотритель маяка")
            // Only the approve button with an ancestor that has a child containing this
            // character's name matches, so other cards in the queue are left alone.
            compose.onNode(hasText("Одобрить") and hasAnyAncestor(hasAnyChild(hasText("Смотритель маяка"))))
                .performScrollTo().performClick()
            compose.onNodeWithText("Подтвердить").performClick()
            compose.waitForText("Решение сохранено")
            // The card leaving the queue shows the decision was applied.
            compose.waitUntil(10_000) { !compose.showsText("Смотритель маяка") }

            compose.onNodeWithContentDescription("Назад").performClick()
            compose.onVisible(hasText("Персонажи") and hasClickAction()).performClick()
            compose.onNode(hasSetTextAction()).performTextInput("маяк")
            compose.waitUntil(10_000) { compose.showsText("Смотритель маяка") }
        } finally {
            // Removes the added character even when a step above fails.
            server.update { it.characters.remove(lighthouse) }
        }
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AdminAccessTest {
    @get:Rule(order = 0)
    val backend = BackendRule(loginAs = "ned")

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun aNonAdminHasNoAdminEntryAndTheLabRefusesThem() {
        compose.waitUntil(10_000) { compose.showsText("Главная") }
        compose.onRoot().performTouchInput { swipeRight() }
        compose.waitUntil(10_000) { compose.showsText("Случайный персонаж") }
        // Checked after the drawer shows its items, so the admin entry's absence is not just a
        // drawer that has not opened yet.
        assertFalse(compose.showsText("Админка"))

        // No control leads there; opened anyway, the panel shows the server's refusal.
        compose.runOnUiThread { TaiNavigator.current!!.navigate(AdminRoute) }
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Нет доступа к админке.").fetchSemanticsNodes().isNotEmpty() }

        // Calls the ban endpoint directly with a new session for ned, outside the app. It expects
        // 403 and olga still unbanned.
        val victim = backend.server.account("olga")
        val ban = URL(backend.server.baseUrl + "api/lab/users/${victim.id}/ban").openConnection() as HttpURLConnection
        ban.requestMethod = "POST"
        ban.setRequestProperty("Authorization", "Bearer " + backend.server.createSession("ned"))
        ban.doOutput = true
        ban.outputStream.use { it.write("""{"reason":"x"}""".toByteArray()) }
        assertEquals(403, ban.responseCode)
        // Read inside server.update so the check sees the server's state.
        assertFalse(backend.server.update { victim.banned })
    }
}
