/*
 * Tests the shop and subscriptions screens for two users built on ShopTestBase, which resets each
 * account's tickets, RC, orders and plans before sign-in. Tests open a screen from the drawer, act
 * on it, then check both the texts shown and the account as the server holds it. Ticket purchases
 * change the balance at once. RC, items priced in roubles and plans only produce a link handed to
 * the browser, which openedLink reads back from the intents Robolectric records.
 */
package ru.gallanor.tai

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import ru.gallanor.tai.ui.navigation.ServicesRoute
import ru.gallanor.tai.ui.navigation.TaiNavigator

/** Signs [user] in with 10 tickets, 50 RC, no orders, no plan and the trial unused. */
abstract class ShopTestBase(private val user: String) {
    @get:Rule(order = 0)
    val backend = BackendRule(loginAs = user).apply {
        // The apply block runs as the rule is built with each test's instance, so the account is
        // reset before BackendRule.before signs the user in and before the activity starts.
        server.update {
            server.account(user).apply {
                tickets = 10
                rcoins = 50
                orders.clear()
                trialUsed = false
                proUntil = null
                ultraUntil = null
                ultraDuo = false
            }
        }
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so the account is looked up on the server again at each use.
     */
    val account get() = backend.server.account(user)

    fun openFromDrawer(item: String) {
        // Waits until the item is composed at all, which a closed drawer allows, before swiping
        // the drawer open.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(item)).fetchSemanticsNodes().isNotEmpty() }
        compose.onRoot().performTouchInput { swipeRight() }
        compose.onVisible(hasText(item) and hasClickAction()).performClick()
    }

    /** Scrolls the screen's vertical list to the node with this text. */
    fun scrollTo(text: String) {
        // The node with both a scroll-to-index action and a vertical scroll range is taken as the
        // screen's list, and it is scrolled until a node with the text is composed.
        compose.onNode(hasScrollToIndexAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))
            .performScrollToNode(hasText(text))
    }

    /** The link the app handed to the browser. */
    fun openedLink(): String {
        // nextStartedActivity takes the recorded intent off Robolectric's queue, so each call
        // consumes one started activity.
        val intent = shadowOf(compose.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        return intent.dataString!!
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShopTest : ShopTestBase("nina") {
    @Test
    fun orderingForTicketsLowersTheBalanceAndListsTheOrder() {
        openFromDrawer("Магазин")
        compose.waitForText("Билеты: 10")
        // The Персонажи tab is chosen before scrolling to the item priced at 5 tickets.
        compose.onVisible(hasText("Персонажи") and hasClickAction()).performClick()
        scrollTo("Купить за билеты: 5")
        // Raising the quantity to 2 makes the price 2 × 5 = 10 tickets, which is the whole
        // balance.
        compose.onNodeWithContentDescription("Больше").performClick()
        compose.onNodeWithText("Купить за билеты: 10").performClick()

        compose.waitForText("Заказ оформлен")
        // 10 − 10 leaves 0 tickets.
        compose.onNodeWithText("оплачен билетами. Осталось билетов: 0.", substring = true).assertExists()
        compose.onNodeWithText("Ок").performClick()
        compose.waitUntil(10_000) { compose.showsText("Не хватает билетов") }
        scrollTo("Билеты: 0")
        // The server's balance agrees with the screen.
        assertEquals(0, account.tickets)

        compose.onNodeWithText("Мои заказы").performClick()
        compose.waitForText("Слот для персонажа")
        // The order shows quantity 2, payment by tickets, and paid status.
        compose.onNodeWithText("Количество: 2 · за билеты").assertExists()
        compose.onNodeWithText("Оплачен").assertExists()
    }

    @Test
    fun anOrderAboveTheBalanceShowsTheServersError() {
        openFromDrawer("Магазин")
        compose.waitForText("Билеты: 10")
        compose.waitForText("Купить за билеты: 3")
        // The server balance drops to 1 after the screen has shown 10, so the app still offers the
        // purchase and only the server refuses it.
        backend.server.update { account.tickets = 1 }
        compose.onNodeWithText("Купить за билеты: 3").performClick()

        compose.waitForText("Не удалось оформить заказ")
        compose.onNodeWithText("Не удалось списать билеты.").assertExists()
        // Neither the balance nor the order list changed.
        assertEquals(1, account.tickets)
        assertTrue(account.orders.isEmpty())
    }

    @Test
    fun buyingRcGivesAPaymentLinkAndLeavesTheBalanceUnchanged() {
        openFromDrawer("Магазин")
        compose.waitForText("RC: 50")
        // The amount field is found by a label containing Купить RC; typing 500 relabels the
        // button with that sum.
        compose.onNode(hasSetTextAction() and hasText("Купить RC", substring = true)).performTextInput("500")
        compose.onNodeWithText("Перейти к оплате 500 ₽").performClick()

        compose.waitForText("Заказ оформлен")
        val order = account.orders.single()
        // The opened link carries the order's id. The order waits for payment and the RC stay at
        // 50.
        assertEquals("https://pay.example/order/${order.id}", openedLink())
        assertEquals("pending_payment", order.status)
        assertEquals(50, account.rcoins)
    }

    @Test
    fun anItemThatAsksForADescriptionGetsItAndItsLinkOrderStaysUnpaid() {
        openFromDrawer("Магазин")
        compose.waitForText("Рамка аватара")
        compose.onVisible(hasText("Персонажи") and hasClickAction()).performClick()
        // This item asks for a description before the order is placed.
        scrollTo("Оплатить: 490 ₽")
        compose.onNodeWithText("Оплатить: 490 ₽").performClick()
        compose.onNode(hasSetTextAction() and hasText("Опишите, что нужно")).performTextInput("Рыцарь из Камелота")
        compose.onNodeWithText("Продолжить").performClick()

        compose.waitForText("Заказ оформлен")
        val order = account.orders.single()
        assertTrue(openedLink().endsWith(order.id))
        // The server stores the item's name joined to the typed text with a dash.
        assertEquals("Персонаж на заказ — Рыцарь из Камелота", order.description)
        compose.onNodeWithText("Ок").performClick()
        compose.onNodeWithText("Мои заказы").performClick()
        compose.waitForText("Ждёт оплаты")
        // An order paid by link leaves the tickets untouched.
        assertEquals(10, account.tickets)
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SubscriptionsTest : ShopTestBase("oleg") {
    @Test
    fun theTrialTurnsTheAccountProAndTheProfileShowsItsEnd() {
        openFromDrawer("Подписки")
        compose.waitForText("Попробовать бесплатно")
        compose.onNodeWithText("Попробовать бесплатно").performClick()

        compose.waitForText("Пробный период активирован")
        // The expected end date is the first ten characters of the server's proUntil text.
        val until = account.proUntil.toString().take(10)
        compose.onNodeWithText("PRO действует до $until.").assertExists()
        compose.onNodeWithText("Отлично").performClick()
        // Once the dialog is closed, the plan section replaces the trial offer.
        compose.waitUntil(10_000) { compose.showsText("Ваш тариф") && !compose.showsText("Попробовать бесплатно") }

        openFromDrawer("Профиль")
        compose.waitForText("PRO до $until")
    }

    @Test
    fun aSecondTrialIsRefused() {
        openFromDrawer("Подписки")
        compose.waitForText("Попробовать бесплатно")
        // The same account takes the trial from another device while this screen still offers it.
        val connection = URL(backend.server.baseUrl + "api/v2/subscriptions/trial").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        // A session created on the server for the same user authorises this direct call, made
        // without the app.
        connection.setRequestProperty("Authorization", "Bearer " + backend.server.createSession("oleg"))
        // A 200 means the trial was granted here, so the app's attempt below is the second.
        assertEquals(200, connection.responseCode)
        val until = account.proUntil

        compose.onNodeWithText("Попробовать бесплатно").performClick()
        compose.waitForText("Не удалось активировать пробный период")
        compose.onNodeWithText("Пробный период уже использован или PRO уже активен.").assertExists()
        // The refusal leaves the end date that the first trial set.
        assertEquals(until, account.proUntil)
    }

    @Test
    fun aPlanIsPaidByLinkOnlyAndDuoIsManagedFromHere() {
        backend.server.update {
            // One day of ULTRA with Duo makes the screen show the current plan and Duo management.
            account.ultraUntil = it.now().plusSeconds(86_400)
            account.ultraDuo = true
        }
        openFromDrawer("Подписки")
        compose.waitForText("Ваш тариф")
        compose.onNodeWithText("1 мес. — 749 ₽").performScrollTo().performClick()
        // peekNextStartedActivity waits for the browser intent without taking it, leaving it for
        // openedLink.
        compose.waitUntil(10_000) { shadowOf(compose.activity.application).peekNextStartedActivity() != null }
        assertTrue(openedLink().startsWith("https://pay.example/subscription/ultra_duo-1-"))
        // Opening the payment link changes nothing: the account is still not PRO.
        assertFalse(account.isPro)

        compose.onNodeWithText("Управлять ULTRA Duo").performScrollTo().performClick()
        // The Duo button navigates to the services screen at its duo section.
        assertEquals(ServicesRoute("duo"), TaiNavigator.current!!.state.currentRoute)
    }
}
