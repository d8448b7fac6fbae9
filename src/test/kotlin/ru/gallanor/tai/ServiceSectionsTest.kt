/*
 * Drives the wallet's service sections through the UI as svc_alice, against the stub server that
 * BackendRule shares across the test JVM. The sections covered are RC transfers, P2P matchmaking
 * and chat, P2P invitations from people search, and ULTRA Duo linking. Each test acts on screen,
 * while server.update reads or changes the server's state directly: it plays the other account
 * through p2pJoin, p2pSend and p2pDecide, and it checks the outcome. Because the server outlives
 * each test, reset() ends open P2P sessions and restores alice's balance, transfer keys and plan
 * before every test.
 */
package ru.gallanor.tai

import android.content.ClipboardManager
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import ru.gallanor.tai.data.api.BalanceTransferRequest
import ru.gallanor.tai.data.api.RetrofitClient
import stubserver.p2pDecide
import stubserver.p2pJoin
import stubserver.p2pSend

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ServiceSectionsTest {
    /**
     * Order 0 makes this the outer rule, so the server is prepared and svc_alice is signed in
     * before the compose rule launches MainActivity.
     */
    @get:Rule(order = 0)
    val backend = BackendRule(loginAs = "svc_alice")

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    private val server get() = backend.server
    /**
     * A getter, so every use looks the account up on the server again by username.
     */
    private val alice get() = server.account("svc_alice")

    /** The server lives as long as the test JVM: each test starts with no P2P and the same balance. */
    @Before
    fun reset() = server.update { state ->
        state.p2pSessions.forEach { it.endedAt = state.now() }
        // Sessions are marked ended at the server's current time rather than removed. Rooms and
        // requests are dropped, so no earlier queue entry or invitation can match this test's
        // accounts.
        state.p2pRooms.clear()
        state.p2pRequests.clear()
        // The transfer test's numbers are computed from 40: a transfer of 50 exceeds it, and a
        // transfer of 30 leaves 10.
        alice.rcoins = 40
        // Clearing the stored keys lets the transfer test find its key with single().
        alice.transfersByKey.clear()
        // The Duo test grants ULTRA itself. Resetting the plan and partner keeps every other test
        // from starting with either.
        alice.ultraUntil = null
        alice.duoPartnerId = null
    }

    @Test
    fun rcTransferAboveTheBalanceIsRefusedAndOneWithinItMovesOnceForItsKey() {
        val bob = server.account("svc_bob_wallet")
        // Bob's balance is read before any transfer, so the later checks are relative to whatever
        // earlier runs left him.
        val bobBefore = server.update { bob.rcoins }
        openWallet()
        // Seeing the balance of 40 shows that the wallet has loaded before a transfer is tried.
        compose.waitForText("40")

        // 50 is above the 40 on the balance: the refusal names the balance, and bob's RC must not
        // change.
        transferRc(bob.username, "50")
        compose.waitForText("Недостаточно RC: на балансе 40.")
        assertEquals(bobBefore, server.update { bob.rcoins })

        // This time bob is named by profile ID instead of username, so both recipient forms are
        // covered; 40 − 30 gives the 10 awaited next.
        transferRc(bob.profileId, "30")
        compose.waitForText("10")
        assertEquals(bobBefore + 30, server.update { bob.rcoins })

        // The same transfer sent again with its key (as a retry would) answers the first one's result.
        val key = server.update { alice.transfersByKey.keys.single().substringAfter(':') }
        // Calls the app's own Retrofit API directly, with the same amount and key, naming bob by
        // username this time.
        val again = runBlocking { RetrofitClient.api.transferRcoins(BalanceTransferRequest(bob.username, 30, key)) }
        // The answer's rcoins arrives as a Double. Both balances staying at 10 and bobBefore + 30
        // show that the retry moved nothing.
        assertEquals(10.0, again["rcoins"])
        assertEquals(10 to bobBefore + 30, server.update { alice.rcoins to bob.rcoins })
    }

    @Test
    fun twoAccountsMatchedOnAFandomExchangeMessagesUntilOneEndsTheSession() {
        val bob = server.account("svc_bob_queue")
        // Bob queues with the fandom capitalised, while alice types it in lower case below, so the
        // match must not depend on case.
        server.update { it.p2pJoin(bob, "Киберпанк", anonymous = false) }
        openSection("P2P RP")
        compose.waitForText("Встать в очередь")
        field("Фандом или сеттинг").performTextInput("киберпанк")
        compose.onNodeWithText("Встать в очередь").performClick()
        // The end-session button appears once a session exists, and bob's username on screen shows
        // who alice was matched with.
        compose.waitForText("Завершить сессию")
        compose.onNodeWithText(bob.username).assertExists()

        field("Ваша реплика…").performTextInput("Привет из Android")
        compose.onNode(hasContentDescription("Отправить")).performClick()
        // Alice's message is awaited in the newest session on the server before bob answers, so
        // the reply comes after it.
        compose.waitUntil(10_000) { server.update { it.p2pSessions.last().messages.any { m -> m.content == "Привет из Android" } } }
        server.update { it.p2pSend(bob, "И тебе привет") }
        compose.waitForText("И тебе привет")

        compose.onNodeWithText("Завершить сессию").performClick()
        compose.waitForText("Встать в очередь")
        // No unended session may still include bob, which proves the end reached the server and
        // not only the screen.
        assertTrue(server.update { it.p2pSessions.none { s -> s.endedAt == null && bob.id in s.memberIds } })
    }

    @Test
    fun anInvitationSentFromPeopleSearchIsAcceptedByTheOtherAccount() {
        val bob = server.account("svc_bob_invited")
        openSection("Пользователи")
        compose.waitForText("Случайные")
        // Only part of the username is typed; the search must still find svc_bob_invited.
        field("T-ID или username").performTextInput("svc_bob_inv")
        compose.onNode(hasContentDescription("Найти")).performClick()
        // The search's answer replaces the random profiles shown first.
        compose.waitUntil(10_000) { compose.showsText("@${bob.username}") && compose.onAllNodesWithText("Пригласить в P2P RP").fetchSemanticsNodes().size == 1 }
        // With a single invite button left on screen, this click invites bob.
        compose.onNodeWithText("Пригласить в P2P RP").performClick()
        // The request is awaited on the server, matched by both account ids, before bob answers
        // it.
        compose.waitUntil(10_000) { server.update { state -> state.p2pRequests.any { it.fromId == alice.id && it.toId == bob.id } } }

        // single() relies on reset() having cleared requests from earlier tests.
        server.update { state -> state.p2pDecide(bob, state.p2pRequests.single().id, accept = true) }
        // The tab is scrolled into view first. Reopening the section shows the session that the
        // acceptance created.
        compose.onNodeWithText("P2P RP").performScrollTo().performClick()
        compose.waitForText("Завершить сессию")
        compose.onNodeWithText(bob.username).assertExists()
    }

    @Test
    fun anUltraAccountLinksAParticipantByUsernameCopiesItsLinkAndUnlinksIt() {
        val bob = server.account("svc_bob_duo")
        server.update { state ->
            alice.ultraUntil = state.now().plusSeconds(30 * 86_400L)
            alice.ultraDuo = true
        }
        openSection("ULTRA Duo")
        linkDuo(bob.username)
        compose.waitForText("@${bob.username}")
        // The server must record bob as alice's partner, not only show his name.
        assertEquals(bob.id, server.update { alice.duoPartnerId })

        compose.onNodeWithText("Скопировать ссылку").performClick()
        // Lets the click's clipboard write finish before the clip is read.
        compose.waitForIdle()
        val clipboard = compose.activity.getSystemService(ClipboardManager::class.java)
        // The copied link ends with alice's own profile ID under /duo/.
        assertTrue(clipboard!!.primaryClip!!.getItemAt(0).text.endsWith("/duo/${alice.profileId}"))

        compose.onNodeWithText("Отключить участника").performClick()
        compose.waitForText("Привязать участника")
        assertEquals(null, server.update { alice.duoPartnerId })

        // Linking svc_nobody must fail with the hint and leave no partner set.
        linkDuo("svc_nobody")
        compose.waitForText("Укажите другого доступного участника Duo.")
        assertEquals(null, server.update { alice.duoPartnerId })
    }

    private fun linkDuo(identifier: String) {
        // The link button is also what shows again after unlinking, so waiting for it serves both
        // calls.
        compose.waitForText("Привязать участника")
        compose.onNodeWithText("Привязать участника").performClick()
        field("T-ID или username").performTextInput(identifier)
        compose.onNodeWithText("Привязать").performClick()
    }

    /** Through the side drawer, as a user opens the wallet. */
    private fun openWallet() {
        // The swipe is made only once the home screen shows.
        compose.waitUntil(10_000) { compose.showsText("Главная") }
        compose.onRoot().performTouchInput { swipeRight() }
        compose.onVisible(hasText("Кошелёк") and hasClickAction()).performClick()
    }

    private fun openSection(tab: String) {
        openWallet()
        // The transfer button marks the wallet as loaded before the section tab is clicked.
        compose.waitUntil(10_000) { compose.showsText("Перевести RC") }
        compose.onNodeWithText(tab).performClick()
    }

    private fun transferRc(recipient: String, amount: String) {
        // Submits the form and leaves the caller to await the outcome, whether a refusal text or a
        // new balance.
        compose.onNodeWithText("Перевести RC").performClick()
        field("Получатель (T-ID или username)").performTextInput(recipient)
        field("Количество").performTextInput(amount)
        compose.onNodeWithText("Перевести").performClick()
    }

    /**
     * Editable fields are told apart only by their label text.
     */
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))
}
