package ru.gallanor.tai.ui.screens

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import ru.gallanor.tai.BackendRule
import ru.gallanor.tai.MainActivity
import ru.gallanor.tai.data.local.ChatDraftStore
import ru.gallanor.tai.ui.navigation.ChatRoute
import ru.gallanor.tai.ui.navigation.TaiNavigator
import stubserver.Account
import stubserver.ChatMessage
import stubserver.ChatThread

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ChatScreenTest {
    @get:Rule(order = 0)
    val backend = BackendRule(loginAs = "chat_user")

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    private val account: Account get() = backend.server.account("chat_user")

    private val thread: List<ChatMessage>
        get() = backend.server.update { account.chats["101"]?.messages?.toList().orEmpty() }

    /** The server and the draft store outlive a test: each starts with no chat, no draft and today's quota unused. */
    @Before
    fun resetAccount() = backend.server.update {
        account.chats.clear()
        account.dailyUsed = 0
        ChatDraftStore.clear("101", account.id)
    }

    @Test
    fun sentMessageShowsWithItsStreamedReplyAndStaysInTheHistory() {
        openChat()
        input().performTextInput("Привет, капитан")
        compose.onNodeWithContentDescription("Отправить").performClick()
        waitForText("«Привет, капитан» — понимаю. Расскажи об этом подробнее.")
        compose.onNodeWithText("Привет, капитан").assertExists()
        assertEquals(listOf("user", "model"), thread.map { it.role })

        compose.runOnUiThread { TaiNavigator.current!!.goBack() }
        compose.waitForIdle()
        openChat()
        waitForText("«Привет, капитан» — понимаю. Расскажи об этом подробнее.")
        compose.onNodeWithText("Привет, капитан").assertExists()
        assertEquals("", input().fetchSemanticsNode().config.getOrNull(SemanticsProperties.EditableText)?.text)
    }

    @Test
    fun typedTextIsKeptAsTheDraftWhenTheChatIsLeft() {
        openChat()
        input().performTextInput("Черновик")
        compose.runOnUiThread { TaiNavigator.current!!.goBack() }
        compose.waitForIdle()
        openChat()
        compose.waitUntil(10_000) { inputText() == "Черновик" }
    }

    @Test
    fun editingAMessageTruncatesTheThreadToItAndPutsItsTextIntoTheInput() {
        seed("Первый вопрос", "Первый ответ", "Второй вопрос", "Второй ответ")
        openChat()
        waitForText("Второй ответ")
        compose.onNodeWithText("Второй вопрос").performClick()
        compose.onNodeWithText("Редакт.").performClick()
        compose.waitUntil(10_000) { thread.size == 2 }
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Второй ответ").fetchSemanticsNodes().isEmpty() }
        assertEquals(listOf("Первый вопрос", "Первый ответ"), thread.map { it.content })
        assertEquals("Второй вопрос", inputText())
        compose.onNodeWithText("Первый ответ").assertExists()
    }

    @Test
    fun repeatingTheLastReplyAddsAVariantThatCanBeSwitchedBack() {
        seed("Как дела?", "Отлично.")
        openChat()
        waitForText("Отлично.")
        compose.onNodeWithText("Отлично.").performClick()
        compose.onNodeWithText("Повторить").performClick()
        waitForText("Ты говоришь: «Как дела?». Что было дальше?")
        waitForText("2/2")

        compose.onNodeWithContentDescription("Предыдущий вариант").performClick()
        waitForText("Отлично.")
        waitForText("1/2")
        assertEquals(listOf(0), thread.filter { it.role == "model" }.map { it.variantIndex })
        compose.onAllNodesWithText("Ты говоришь: «Как дела?». Что было дальше?").assertCountEquals(0)
    }

    @Test
    fun exhaustedQuotaShowsThePaidRequestPromptAndKeepsTheTypedText() {
        backend.server.update { state ->
            account.quotaDate = state.today()
            account.dailyUsed = Account.FREE_DAILY_LIMIT
        }
        openChat()
        input().performTextInput("Ещё одно сообщение")
        compose.onNodeWithContentDescription("Отправить").performClick()
        waitForText("Нужен платный запрос")
        compose.onNodeWithText("Дневной баланс и токен-кредиты исчерпаны.").assertExists()
        compose.waitUntil(10_000) { inputText() == "Ещё одно сообщение" }
        assertEquals(emptyList<ChatMessage>(), thread)
    }

    @Test
    fun olderPagesLoadAtTheTopOfTheThread() {
        seed(*Array(210) { "Сообщение $it" })
        openChat()
        waitForText("Сообщение 209")
        compose.onAllNodesWithText("Сообщение 9").assertCountEquals(0)
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(0)
        compose.waitForIdle()
        // Reaching the top loads the older page by itself; the button does it where that has not started.
        if (compose.onAllNodesWithText("Загрузить предыдущие сообщения").fetchSemanticsNodes().isNotEmpty()) {
            compose.onNodeWithText("Загрузить предыдущие сообщения").performClick()
        }
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Загрузить предыдущие сообщения").fetchSemanticsNodes().isEmpty() }
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(0)
        waitForText("Сообщение 0")
    }

    /** Stored exchanges of chat_user with character 101: texts alternate user, model. */
    private fun seed(vararg texts: String) = backend.server.update { state ->
        val thread = account.chats.getOrPut("101") { ChatThread() }
        texts.forEachIndexed { index, text ->
            val role = if (index % 2 == 0) "user" else "model"
            thread.messages += ChatMessage(
                state.newMessageId(), role, text, Instant.parse("2026-01-01T10:00:00Z").plusSeconds(index.toLong()),
                variants = if (role == "model") mutableListOf(text) else mutableListOf(),
                model = if (role == "model") "medium" else null,
            )
        }
    }

    private fun openChat() {
        compose.runOnUiThread { TaiNavigator.current!!.navigate(ChatRoute("101")) }
        compose.waitUntil(10_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
    }

    private fun input() = compose.onNode(hasSetTextAction())

    private fun inputText(): String? =
        input().fetchSemanticsNode().config.getOrNull(SemanticsProperties.EditableText)?.text

    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text) and !SemanticsMatcher.keyIsDefined(SemanticsProperties.EditableText)).fetchSemanticsNodes().isNotEmpty() }
}
