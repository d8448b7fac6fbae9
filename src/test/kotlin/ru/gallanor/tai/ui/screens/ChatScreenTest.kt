/*
 * Runs MainActivity under Robolectric against the stub backend and exercises the chat with
 * character "101": sending and streaming, drafts, editing, reply variants, the paid-request
 * prompt, paging, images, notes, snapshots, undo and wallpapers. Each test drives the screen
 * through Compose semantics, then checks both what is rendered and what the stub server stored,
 * read fresh through the thread getter. The helpers below fix the order a test needs: seed writes
 * messages straight into server state before the chat opens, openChat waits until the input
 * exists, and menuAction and send retry or wait until the chat is ready for the next step.
 */
package ru.gallanor.tai.ui.screens

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import java.io.ByteArrayOutputStream
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import ru.gallanor.tai.BackendRule
import ru.gallanor.tai.MainActivity
import ru.gallanor.tai.data.local.ChatDraftStore
import ru.gallanor.tai.shared.ChatWallpaperStore
import ru.gallanor.tai.ui.navigation.ChatRoute
import ru.gallanor.tai.ui.navigation.TaiNavigator
import stubserver.Account
import stubserver.ChatMessage
import stubserver.ChatThread

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ChatScreenTest {
    /**
     * Rule order 0 puts the backend outside the compose rule, so the backend is set up before
     * MainActivity is created and torn down after it is gone.
     */
    @get:Rule(order = 0)
    val backend = BackendRule(loginAs = "chat_user")

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, not a stored value, so each use looks the account up in the server again.
     */
    private val account: Account get() = backend.server.account("chat_user")

    /**
     * Read inside server.update and copied with toList, so later server changes do not alter a
     * list the test already holds; with no chat "101" the result is an empty list.
     */
    private val thread: List<ChatMessage>
        get() = backend.server.update { account.chats["101"]?.messages?.toList().orEmpty() }

    /**
     * The server and the draft store outlive a test: each starts with no chat, note, snapshot or draft and
     * today's quota unused.
     */
    @Before
    fun resetAccount() = backend.server.update {
        account.chats.clear()
        account.notes.clear()
        account.snapshots.clear()
        // Both the daily counter and the media counter are cleared, so the exhausted quota of one
        // test does not carry into the next.
        account.dailyUsed = 0
        account.mediaUsed = 0.0
        // Without this, a draft left by one test would reappear in the next test's input, and
        // checks such as inputText() == "" would fail.
        ChatDraftStore.clear("101", account.id)
    }

    @Test
    fun sentMessageShowsWithItsStreamedReplyAndStaysInTheHistory() {
        openChat()
        input().performTextInput("Привет, капитан")
        send()
        // The stub answers with a fixed template around the sent text; waiting for it means the
        // streamed reply has finished rendering.
        waitForText("«Привет, капитан» — понимаю. Расскажи об этом подробнее.")
        compose.onNodeWithText("Привет, капитан").assertExists()
        // Exactly one user message and one model reply were stored for the single send.
        assertEquals(listOf("user", "model"), thread.map { it.role })

        // Navigation must run on the UI thread; leaving and reopening makes the screen load the
        // history from the server again.
        compose.runOnUiThread { TaiNavigator.current!!.goBack() }
        compose.waitForIdle()
        openChat()
        waitForText("«Привет, капитан» — понимаю. Расскажи об этом подробнее.")
        compose.onNodeWithText("Привет, капитан").assertExists()
        // A sent message is not kept as a draft, so the reopened input is empty.
        assertEquals("", inputText())
    }

    @Test
    fun typedTextIsKeptAsTheDraftWhenTheChatIsLeft() {
        openChat()
        input().performTextInput("Черновик")
        compose.runOnUiThread { TaiNavigator.current!!.goBack() }
        compose.waitForIdle()
        openChat()
        // Polled rather than asserted once, because the draft may be restored only after the
        // screen has opened.
        compose.waitUntil(10_000) { inputText() == "Черновик" }
    }

    @Test
    fun editingAMessageTruncatesTheThreadToItAndPutsItsTextIntoTheInput() {
        // Four seeded texts alternate user and model, so the thread holds two exchanges.
        seed("Первый вопрос", "Первый ответ", "Второй вопрос", "Второй ответ")
        openChat()
        waitForText("Второй ответ")
        // Tapping a message bubble opens its actions, where "Редакт." edits that message.
        compose.onNodeWithText("Второй вопрос").performClick()
        compose.onNodeWithText("Редакт.").performClick()
        // Editing the third of four messages cuts the server thread to the two before it, so its
        // size goes from 4 to 2.
        compose.waitUntil(10_000) { thread.size == 2 }
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Второй ответ").fetchSemanticsNodes().isEmpty() }
        assertEquals(listOf("Первый вопрос", "Первый ответ"), thread.map { it.content })
        // The edited message's own text returns to the input for resending instead of staying in
        // the thread.
        assertEquals("Второй вопрос", inputText())
        compose.onNodeWithText("Первый ответ").assertExists()
    }

    @Test
    fun repeatingTheLastReplyAddsAVariantThatCanBeSwitchedBack() {
        seed("Как дела?", "Отлично.")
        openChat()
        waitForText("Отлично.")
        compose.onNodeWithText("Отлично.").performClick()
        // "Повторить" on the last reply asks the stub for a new variant, which uses a different
        // template from a normal reply.
        compose.onNodeWithText("Повторить").performClick()
        waitForText("Ты говоришь: «Как дела?». Что было дальше?")
        // The counter shows variant 2 of 2 once the new reply has arrived.
        waitForText("2/2")

        compose.onNodeWithContentDescription("Предыдущий вариант").performClick()
        waitForText("Отлично.")
        waitForText("1/2")
        // The server keeps one model message, and its selected variant is back to index 0 after
        // switching.
        assertEquals(listOf(0), thread.filter { it.role == "model" }.map { it.variantIndex })
        // Only the selected variant is rendered, so the second variant's text is gone from the
        // screen.
        compose.onAllNodesWithText("Ты говоришь: «Как дела?». Что было дальше?").assertCountEquals(0)
    }

    @Test
    fun exhaustedQuotaShowsThePaidRequestPromptAndKeepsTheTypedText() {
        // quotaDate is set to the stub's today so that dailyUsed = FREE_DAILY_LIMIT counts against
        // the current day.
        backend.server.update { state ->
            account.quotaDate = state.today()
            account.dailyUsed = Account.FREE_DAILY_LIMIT
        }
        openChat()
        input().performTextInput("Ещё одно сообщение")
        send()
        waitForText("Нужен платный запрос")
        compose.onNodeWithText("Дневной баланс и токен-кредиты исчерпаны.").assertExists()
        compose.waitUntil(10_000) { inputText() == "Ещё одно сообщение" }
        // The refused message is not stored on the server at all.
        assertEquals(emptyList<ChatMessage>(), thread)
    }

    @Test
    fun olderPagesLoadAtTheTopOfTheThread() {
        // Seeds 210 messages, "Сообщение 0" to "Сообщение 209", alternating user and model.
        seed(*Array(210) { "Сообщение $it" })
        openChat()
        waitForText("Сообщение 209")
        // Text matching is exact, so "Сообщение 19" or "Сообщение 109" do not count here; the
        // absence of 9 shows that only the newest page was loaded.
        compose.onAllNodesWithText("Сообщение 9").assertCountEquals(0)
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(0)
        compose.waitForIdle()
        // Reaching the top loads the older page by itself; the button does it where that has not started.
        if (compose.onAllNodesWithText("Загрузить предыдущие сообщения").fetchSemanticsNodes().isNotEmpty()) {
            compose.onNodeWithText("Загрузить предыдущие сообщения").performClick()
        }
        // The button disappears once the older page has loaded.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Загрузить предыдущие сообщения").fetchSemanticsNodes().isEmpty() }
        // The older messages are added above the list, so a second scroll to index 0 is needed to
        // reach the very first one.
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(0)
        waitForText("Сообщение 0")
    }

    @Test
    fun generatingAnImageAddsItToTheThreadAndLowersTheRemainingCount() {
        seed("Покажи гавань", "Вот гавань на закате.")
        openChat()
        waitForText("Вот гавань на закате.")
        menuAction("Изображение")
        // Before any image is made, three of three daily images remain.
        waitForText("Осталось сегодня: 3 из 3")
        compose.onNodeWithText("Создать").performClick()
        compose.waitUntil(10_000) {
            compose.onAllNodesWithContentDescription("Иллюстрация к посту Капитан Стрела").fetchSemanticsNodes().isNotEmpty()
        }
        // The generated image is stored as the newest message, with type "image".
        assertEquals("image", thread.last().type)

        menuAction("Изображение")
        // Reopening the dialog shows the count lowered by one, from 3 to 2.
        waitForText("Осталось сегодня: 2 из 3")
    }

    @Test
    fun aSavedNoteIsThereAfterTheChatIsOpenedAgain() {
        openChat()
        menuAction("Заметка")
        // Once the note dialog is ready there are two enabled text fields: the chat input and the
        // note field.
        compose.waitUntil(10_000) { compose.onAllNodes(hasSetTextAction() and isEnabled()).fetchSemanticsNodes().size == 2 }
        // Index 1 is taken to be the note field, so the order of the editable nodes matters here.
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("Капитан боится чаек")
        compose.onNodeWithText("Сохранить").performClick()
        // Waits until the server holds the note under chat "101".
        compose.waitUntil(10_000) { backend.server.update { account.notes["101"] } == "Капитан боится чаек" }

        compose.runOnUiThread { TaiNavigator.current!!.goBack() }
        compose.waitForIdle()
        openChat()
        menuAction("Заметка")
        compose.waitUntil(10_000) {
            // After reopening, the saved note must come back into one of the text fields from the
            // server.
            compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes()
                .any { it.config.getOrNull(SemanticsProperties.EditableText)?.text == "Капитан боится чаек" }
        }
    }

    @Test
    fun aRestoredSnapshotBringsBackTheThreadAsItWasSaved() {
        seed("Где мы?", "В порту Лисса.")
        openChat()
        waitForText("В порту Лисса.")
        menuAction("Кадры")
        compose.onNodeWithText("Сохранить кадр").performClick()
        // The snapshot panel reports one of two slots used after saving.
        waitForText("Сохранено 1 из 2")
        // The sheet is closed through its Dismiss semantics action, as no close button text is
        // matched.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.Dismiss)).performSemanticsAction(SemanticsActions.Dismiss)
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Сохранить кадр").fetchSemanticsNodes().isEmpty() }

        input().performTextInput("Отплываем")
        send()
        // This message is sent after the snapshot, so restoring must remove it.
        waitForText("«Отплываем» — понимаю. Расскажи об этом подробнее.")

        menuAction("Кадры")
        // The first "Восстановить" is the snapshot row's button; the second, after the
        // confirmation title appears, confirms in the dialog.
        compose.onNodeWithText("Восстановить").performClick()
        waitForText("Восстановить кадр?")
        compose.onNodeWithText("Восстановить").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Отплываем").fetchSemanticsNodes().isEmpty() }
        // The server thread is exactly the two messages that existed when the snapshot was taken.
        assertEquals(listOf("Где мы?", "В порту Лисса."), thread.map { it.content })
        compose.onNodeWithText("В порту Лисса.").assertExists()
    }

    @Test
    fun undoRemovesTheLastExchange() {
        seed("Первый вопрос", "Первый ответ", "Второй вопрос", "Второй ответ")
        openChat()
        waitForText("Второй ответ")
        // The undo removes the second question and its reply together.
        menuAction("Отменить последний обмен")
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Второй вопрос").fetchSemanticsNodes().isEmpty() }
        compose.onAllNodesWithText("Второй ответ").assertCountEquals(0)
        // On the server only the first exchange remains, in its original order.
        assertEquals(listOf("Первый вопрос", "Первый ответ"), thread.map { it.content })
    }

    @Test
    fun aWallpaperPickedAndDimmedIsStoredForThatCharacterOnly() {
        // A 32 by 48 single-colour PNG is encoded in memory as the picked image.
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(32, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(0xff3366aa.toInt()) }
                .compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        val uri = Uri.parse("content://test.images/harbour.png")
        // Robolectric's content resolver hands these bytes back for the uri, so the screen can
        // decode the picked image without any real file.
        shadowOf(compose.activity.contentResolver).registerInputStreamSupplier(uri) { png.inputStream() }
        openChat()
        menuAction("Обои")
        compose.onNodeWithText("Выбрать изображение").performClick()
        // Reading the started picker and delivering its result run on the UI thread, as the
        // activity would receive them.
        compose.runOnUiThread {
            val picker = shadowOf(compose.activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
            // Answers the picker with RESULT_OK and the registered uri, as if the user had chosen
            // that image.
            shadowOf(compose.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
        // "Готово" turns enabled once the picked image has been loaded.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Готово") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        // The second slider is the dim.
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[1]
            .performSemanticsAction(SemanticsActions.SetProgress) { it(60f) }
        // The dim label confirms that the slider took the value 60.
        waitForText("Затемнение · 60%")
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Готово") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Готово").performClick()
        // The wallpaper dialog title disappearing shows that the dialog has closed after saving.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Обои чата").fetchSemanticsNodes().isEmpty() }

        // Wallpaper options are stored per account and per character, read back here directly from
        // ChatWallpaperStore.
        val options = ChatWallpaperStore(compose.activity, account.id, "101").options()
        assertEquals(true to 60, options.present to options.dim)
        // Character "102" of the same account stays without a wallpaper.
        assertFalse(ChatWallpaperStore(compose.activity, account.id, "102").options().present)
    }

    /** Stored exchanges of chat_user with character 101: texts alternate user, model. */
    private fun seed(vararg texts: String) = backend.server.update { state ->
        val thread = account.chats.getOrPut("101") { ChatThread() }
        texts.forEachIndexed { index, text ->
            val role = if (index % 2 == 0) "user" else "model"
            // Even indexes are user messages and odd ones are model replies; each reply carries
            // its own text as its only variant and model "medium". Timestamps one second apart
            // keep the seeded order.
            thread.messages += ChatMessage(
                state.newMessageId(), role, text, Instant.parse("2026-01-01T10:00:00Z").plusSeconds(index.toLong()),
                variants = if (role == "model") mutableListOf(text) else mutableListOf(),
                model = if (role == "model") "medium" else null,
            )
        }
    }

    private fun openChat() {
        // A text field existing means the chat screen has been composed.
        compose.runOnUiThread { TaiNavigator.current!!.navigate(ChatRoute("101")) }
        compose.waitUntil(10_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
    }

    /** Opens the chat's action menu from the top bar (once its quota is known) and picks [label]. */
    private fun menuAction(label: String) {
        // The click sits inside the polled condition, so the menu is opened again on each try
        // until the label is shown.
        compose.waitUntil(10_000) {
            compose.onNodeWithContentDescription("Действия чата").performClick()
            compose.onAllNodesWithText(label).fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNodeWithText(label).performClick()
    }

    /**
     * onNode needs exactly one match, so this works only while the chat input is the only editable
     * node.
     */
    private fun input() = compose.onNode(hasSetTextAction())

    /** Sends what was typed, once the button is enabled: a reply a test before left streaming keeps the chat busy. */
    private fun send() {
        compose.waitUntil(10_000) { compose.onAllNodes(hasContentDescription("Отправить") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Отправить").performClick()
    }

    /**
     * Null when the input carries no EditableText.
     */
    private fun inputText(): String? =
        input().fetchSemanticsNode().config.getOrNull(SemanticsProperties.EditableText)?.text

    /**
     * Editable nodes are excluded, so text still typed in the input does not count as shown in the
     * thread.
     */
    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text) and !SemanticsMatcher.keyIsDefined(SemanticsProperties.EditableText)).fetchSemanticsNodes().isNotEmpty() }
}
