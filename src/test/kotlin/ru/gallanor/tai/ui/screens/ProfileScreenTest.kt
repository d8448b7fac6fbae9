/*
 * Checks the profile's stats against values seeded on the stub account: coins, message count and
 * PRO end date. It then follows a stat's explanation to the wallet. The seeding block also records
 * the formatted PRO date in proUntil, which the test reads to build the expected label, so the
 * rule must be built before the test body runs.
 */
package ru.gallanor.tai.ui.screens

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.time.temporal.ChronoUnit
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import ru.gallanor.tai.BackendRule
import ru.gallanor.tai.MainActivity
import ru.gallanor.tai.ui.navigation.ProfileRoute
import ru.gallanor.tai.ui.navigation.ServicesRoute
import ru.gallanor.tai.ui.navigation.TaiNavigator

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ProfileScreenTest {
    /**
     * Set inside the backend rule's seeding block and read by the test.
     */
    private lateinit var proUntil: String

    @get:Rule(order = 0)
    val backend = BackendRule(loginAs = "petra").apply {
        server.update {
            val account = server.account("petra")
            account.rcoins = 75
            account.tickets = 3
            account.referralCount = 2
            account.proUntil = it.now().plus(30, ChronoUnit.DAYS)
            // Instant.toString is ISO-8601, so its first ten characters are the year-month-day
            // part shown after "PRO до".
            proUntil = account.proUntil.toString().take(10)
            // Seven messages in chat "104" give the "7" message stat.
            repeat(7) { _ -> account.noteChatMessage("104") }
        }
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun profileShowsTheStatsAndAStatExplanationLeadsToTheWallet() {
        compose.runOnUiThread { TaiNavigator.current!!.navigate(ProfileRoute) }
        compose.waitUntil(timeoutMillis = 10_000) { compose.onAllNodesWithText("petra").fetchSemanticsNodes().isNotEmpty() }
        // Exact text match on the seeded rcoins, 75.
        compose.onNodeWithText("75").assertExists()
        compose.onNodeWithText("7").assertExists()
        compose.onNodeWithText("PRO до $proUntil").assertExists()

        // Tapping the "RC" stat opens its explanation, which holds the wallet button.
        compose.onNodeWithText("RC").performClick()
        compose.onNodeWithText("внутренняя валюта", substring = true).assertExists()
        compose.onNodeWithText("Открыть кошелёк").performClick()

        // The wallet opens as the "wallet" section of the services route.
        assertEquals(ServicesRoute("wallet"), TaiNavigator.current!!.state.currentRoute)
    }
}
