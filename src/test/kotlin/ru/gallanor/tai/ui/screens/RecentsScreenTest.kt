/*
 * Checks that the recents screen lists every chatted character, ordered by each chat's latest
 * message. Messages are noted at staggered times while the backend rule is built, with one older
 * chat given a later message, and the test compares the vertical positions of the rendered names
 * with the expected order.
 */
package ru.gallanor.tai.ui.screens

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import ru.gallanor.tai.BackendRule
import ru.gallanor.tai.MainActivity
import ru.gallanor.tai.ui.navigation.RecentsRoute
import ru.gallanor.tai.ui.navigation.TaiNavigator

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RecentsScreenTest {
    @get:Rule(order = 0)
    val backend = BackendRule(loginAs = "rita").apply {
        server.update {
            val account = server.account("rita")
            val now = it.now()
            // Each chat's latest time decides the order: "105" at −10 s, "101" at −60, "103" at
            // −600, "102" at −7 200.
            account.noteChatMessage("102", now.minusSeconds(7_200))
            account.noteChatMessage("105", now.minusSeconds(3_600))
            account.noteChatMessage("103", now.minusSeconds(600))
            account.noteChatMessage("101", now.minusSeconds(60))
            // A later message in an older chat moves it to the top.
            account.noteChatMessage("105", now.minusSeconds(10))
        }
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun recentsListsTheCharactersChattedWithMostRecentFirst() {
        compose.runOnUiThread { TaiNavigator.current!!.navigate(RecentsRoute) }
        compose.waitUntil(timeoutMillis = 10_000) { compose.onAllNodesWithText("Нова").fetchSemanticsNodes().isNotEmpty() }

        // Four chats: more than the home dashboard's three, all of them listed here.
        val names = listOf("Мастер Ён", "Капитан Стрела", "Сыщик Громов", "Нова")
        // fetchSemanticsNode fails if a name is missing or shown more than once, so each name must
        // appear exactly once.
        val tops = names.map { compose.onNodeWithText(it).fetchSemanticsNode().boundsInRoot.top }
        // Sorting the names by their top edges must leave the list unchanged, so each name sits
        // above the next.
        assertEquals(names, names.sortedBy { tops[names.indexOf(it)] })
        // A character never chatted with does not appear.
        compose.onNodeWithText("Алиса").assertDoesNotExist()
    }
}
