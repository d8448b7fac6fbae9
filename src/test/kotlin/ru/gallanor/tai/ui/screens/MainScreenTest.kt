/*
 * Checks the home dashboard of a seeded account: its balance, the three chats with the latest
 * messages, and that tapping a chat card navigates to that chat. The account is seeded while the
 * backend rule is built, so the data is on the server before the compose rule launches
 * MainActivity.
 */
package ru.gallanor.tai.ui.screens

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import ru.gallanor.tai.BackendRule
import ru.gallanor.tai.MainActivity
import ru.gallanor.tai.ui.navigation.ChatRoute
import ru.gallanor.tai.ui.navigation.TaiNavigator

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainScreenTest {
    @get:Rule(order = 0)
    val backend = BackendRule(loginAs = "homer").apply {
        // Timestamps are now minus 60·(4−index) seconds: "101" at −240 s, "102" at −180, "103" at
        // −120 and "104" at −60, so "102" to "104" are the three latest.
        server.update {
            val account = server.account("homer")
            // Shown on the dashboard as "250 RC".
            account.rcoins = 250
            // The oldest of four chats, "Капитан Стрела", is beyond the three the dashboard asks for.
            listOf("101", "102", "103", "104").forEachIndexed { index, id ->
                account.noteChatMessage(id, it.now().minusSeconds(60L * (4 - index)))
            }
        }
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun homeShowsBalancesAndRecentChatsAndATapOpensTheChat() {
        // A recent-chat card appearing is taken as the sign that the dashboard has loaded.
        compose.waitUntil(timeoutMillis = 10_000) { compose.onAllNodesWithText("Нова").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("250 RC").assertExists()
        compose.onNodeWithText("Алиса").assertExists()
        compose.onNodeWithText("Капитан Стрела").assertDoesNotExist()

        compose.onNodeWithText("Нова").performClick()

        // The tapped card belongs to chat "102", so the navigator's current route is that chat.
        assertEquals(ChatRoute("102"), TaiNavigator.current!!.state.currentRoute)
    }
}
