/*
 * Checks the shell's navigation and what a signed-in account sees first, all against BackendRule's
 * server. NavigationTest checks that each tab keeps its own back stack, whether the tab is reached
 * from the bottom bar or the side drawer, and that back first pops the pushed screen and then
 * returns to Home. AccessGateTest clears an account's accepted terms and birth date before the app
 * starts and checks that the gate collects both. BanTest flags an account as banned while the app
 * is running; the next server call shows the ban notice with its reason and leads back to login.
 */
package ru.gallanor.tai

import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import ru.gallanor.tai.ui.navigation.AdminWebRoute
import ru.gallanor.tai.ui.navigation.TaiNavigator

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NavigationTest {
    @get:Rule(order = 0)
    val backend = BackendRule(loginAs = "erin")

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Delegates to a helper on the compose rule so that the waits below read as plain conditions.
     */
    private fun shown(text: String) = compose.showsText(text)

    /** The bottom bar's item (the bar shows only on a tab's root). */
    private fun tab(title: String) = compose.onVisible(hasText(title) and hasClickAction())

    @Test
    fun eachTabKeepsItsStackWhetherReachedByBarOrDrawerAndBackFollowsTheNavigator() {
        compose.waitUntil(10_000) { shown("Недавние") }
        tab("Недавние").performClick()
        tab("Недавние").assertIsSelected()
        // Pushes AdminWebRoute onto the Recents tab through the app's navigator; the !! fails the
        // test if no navigator is registered yet, and runOnUiThread keeps the change on the main
        // thread.
        compose.runOnUiThread { TaiNavigator.current!!.navigate(AdminWebRoute) }
        // The bar disappearing together with the T-AI Lab title confirms the screen was pushed
        // above the tab's root.
        compose.waitUntil(10_000) { shown("T-AI Lab") && !shown("Недавние") }

        // The drawer, opened by a swipe, loads the account; it switches to Home, and the bar then returns to
        // Recents with its pushed screen still on top.
        compose.onRoot().performTouchInput { swipeRight() }
        // The drawer shows T-ID followed by the account's profileId only once it has loaded the
        // account from the server.
        compose.waitUntil(10_000) { shown("T-ID " + backend.server.account("erin").profileId) }
        // The drawer's own Главная item, matched by being clickable so that other texts with the
        // same words are skipped.
        compose.onVisible(hasText("Главная") and hasClickAction()).performClick()
        compose.waitUntil(10_000) { shown("Недавние") }
        tab("Главная").assertIsSelected()
        tab("Недавние").performClick()
        compose.waitUntil(10_000) { shown("T-AI Lab") }

        // Back pops the pushed screen, then at the tab's root returns to Home.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.waitUntil(10_000) { shown("Недавние") && !shown("T-AI Lab") }
        tab("Недавние").assertIsSelected()
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        // waitForIdle gives the second back press time to take effect before the selected tab is
        // checked.
        compose.waitForIdle()
        tab("Главная").assertIsSelected()
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AccessGateTest {
    @get:Rule(order = 0)
    val backend = BackendRule(loginAs = "frank").apply {
        server.account("frank").apply {
            tosAcceptedVersion = null
            dateOfBirth = null
        }
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    private fun waitFor(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun anAccountThatMustAcceptTheTermsAndGiveItsBirthDatePassesTheGate() {
        // Unlike a first sign-in, no data-consent step comes here; the gate asks only for the
        // terms and then the birth date.
        waitFor("Принимаю")
        compose.onNodeWithText("Принимаю").performClick()

        waitFor("Дата рождения")
        compose.giveBirthDateOnTheFirstOfTheMonth()

        waitFor("Главная")
        val account = backend.server.account("frank")
        // Accepting the terms records version 1.0 on the account.
        org.junit.Assert.assertEquals("1.0", account.tosAcceptedVersion)
        org.junit.Assert.assertNotNull(account.dateOfBirth)
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BanTest {
    @get:Rule(order = 0)
    val backend = BackendRule(loginAs = "gina")

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun aBannedAccountIsShownItsNoticeAndLandsOnLogin() {
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Главная").fetchSemanticsNodes().isNotEmpty() }
        // The ban is set only after Home is shown, so the app learns of it from a later call, the
        // random character request, and not at startup.
        backend.server.account("gina").apply {
            banned = true
            banReason = "Спам в чатах"
        }
        compose.onRoot().performTouchInput { swipeRight() }
        compose.onNodeWithText("Случайный персонаж").performClick()

        compose.waitUntil(10_000) { compose.onAllNodesWithText("Спам в чатах").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Аккаунт заблокирован.").assertExists()
        compose.onNodeWithText("Вернуться ко входу").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Имя пользователя Telegram").fetchSemanticsNodes().isNotEmpty() }
    }
}
