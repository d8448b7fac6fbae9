/*
 * Exercises the own-characters area through the UI as services_user. It covers the step-by-step
 * creation flow and its kept draft, then search, editing, starting a chat, publishing under a
 * daily limit, deleting after a confirmation, and favourites. Tests arrange data by adding
 * characters or favourites to the server inside server.update, and they check that same state
 * after acting on screen. The backend rule turns the p2p feature off before the activity loads.
 * cleanUp then removes the user's characters, revisions, favourites and publish requests and
 * restores p2p and a limit of two publications a day, so the shared server starts the next test as
 * before.
 */
package ru.gallanor.tai

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import ru.gallanor.tai.ui.navigation.ChatRoute
import java.io.ByteArrayInputStream
import stubserver.Character

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ServicesTest {
    @get:Rule(order = 0)
    val backend = BackendRule(loginAs = USER) { update { state -> state.features["p2p"] = false } }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    private val server get() = backend.server
    /**
     * A getter, so each filter below compares against the account's current id.
     */
    private val userId get() = server.account(USER).id

    @After
    fun cleanUp() = server.update { state ->
        state.characters.removeAll { it.authorId == userId }
        // Revisions are matched through their character's author.
        state.revisions.removeAll { it.character.authorId == userId }
        server.account(USER).favoriteIds.clear()
        server.account(USER).publishRequests.clear()
        // Restores the values that the rule and the publishing test change.
        state.features["p2p"] = true
        state.dailyPublishLimit = 2
    }

    @Test
    fun aCharacterCreatedInTheFlowIsListedAndStaysAfterReopening() {
        startNewCharacter()

        // Each step is checked before the next.
        compose.onNodeWithText("Далее").performClick()
        // With the name left empty, the first step stays put and shows this error.
        compose.waitForText("Укажите имя персонажа")
        // Each step has one editable field, so hasSetTextAction alone finds it: first the name,
        // then the prompt asserted below, then the next step's text.
        compose.onNode(hasSetTextAction()).performTextInput("Лунный страж")
        compose.onNodeWithText("Далее").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("Ты страж лунного маяка.")
        compose.onNodeWithText("Далее").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("Свет маяка ждёт тебя.")
        compose.onNodeWithText("Далее").performClick()
        // The tag chips must load before one can be picked; the chosen tag is expected to be
        // stored as id 1.
        compose.waitForText("Фэнтези")
        compose.onNodeWithText("Фэнтези").performClick()
        // The banner is supplied through the activity-result path before the last step.
        pickBanner()
        compose.onNodeWithText("Далее").performClick()
        compose.onNodeWithText("Создать").performClick()

        compose.waitForText("Персонаж создан")
        compose.onNodeWithText("К моим персонажам").performClick()
        // The list must show the new character as a draft that takes one of five slots.
        compose.waitUntil(10_000) { compose.showsText("Лунный страж") && compose.showsText("Черновик") && compose.showsText("Слоты: 1 из 5") }
        // single() also asserts that the user owns exactly one character.
        val created = server.update { state -> state.characters.single { it.authorId == userId } }
        assertEquals("Ты страж лунного маяка.", created.prompt)
        assertEquals(listOf(1), created.tagIds)
        assertNotNull(server.update { created.bannerId })

        // Going back and reopening the screen checks that the character is still listed on a new
        // visit.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        openOwnCharacters()
        compose.waitForText("Лунный страж")
    }

    @Test
    fun aFlowLeftHalfWayIsRestoredAndItsDraftCanBeDeleted() {
        startNewCharacter()
        compose.onNode(hasSetTextAction()).performTextInput("Полуночный гость")
        compose.onNodeWithText("Далее").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("Ты гость")
        // Two steps are filled, then the flow is closed and its draft kept.
        compose.onNodeWithContentDescription("Закрыть создание").performClick()
        compose.onNodeWithText("Сохранить и выйти").performClick()

        openCreationFlow()
        // The flow resumes at step 2 of 5 with the typed text still in its field.
        compose.waitUntil(10_000) { compose.showsText("Шаг 2 из 5") && compose.showsText("Ты гость") }
        compose.onNodeWithText("Назад").performClick()
        // Stepping back shows that the first step kept the name too.
        compose.waitForText("Полуночный гость")

        // Deleting the draft from the exit dialog asks first, then leaves with nothing kept.
        compose.onNodeWithContentDescription("Закрыть создание").performClick()
        compose.onNodeWithText("Удалить черновик").performClick()
        // Only the confirmation's own button is matched, not other nodes carrying the same word.
        inDialog("Удалить").performClick()
        openCreationFlow()
        // A new flow starts on its first page with no option to resume, and the server holds no
        // character for the user.
        compose.waitForText("Начать")
        compose.onNodeWithText("Продолжить").assertDoesNotExist()
        assertEquals(0, server.update { state -> state.characters.count { it.authorId == userId } })
    }

    @Test
    fun ownCharactersAreSearchedEditedChattedWithAndPublishedOrDeletedAfterAsking() {
        // The two characters go straight into the server state. A limit of 1 makes the day's
        // second publication fail.
        val gardener = ownCharacter("own-gardener", "Тихий садовник")
        ownCharacter("own-smith", "Кузнец Ярослав")
        server.update { it.dailyPublishLimit = 1 }
        openOwnCharacters()
        compose.waitForText("Тихий садовник")

        // A lower-case fragment must filter by name and leave only the smith.
        compose.onNode(hasSetTextAction()).performTextInput("кузн")
        compose.waitUntil(10_000) { !compose.showsText("Тихий садовник") && compose.showsText("Кузнец Ярослав") }
        // The grid layout is checked as well: a query with no match shows the empty text, then
        // clearing it and switching back restores the list.
        compose.onNodeWithContentDescription("Сетка").performClick()
        compose.onNode(hasSetTextAction()).performTextReplacement("нет такого")
        compose.waitForText("Ничего не найдено")
        compose.onNodeWithContentDescription("Очистить").performClick()
        compose.onNodeWithContentDescription("Список").performClick()

        // With the filter cleared, index 0 is the gardener, as the route check against its
        // ChatRoute confirms.
        compose.onAllNodesWithText("Начать РП")[0].performClick()
        // waitForIdle inside the condition lets navigation settle before the route is read.
        compose.waitUntil(10_000) { compose.waitForIdle(); currentRoute() == ChatRoute(gardener.id) }
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }

        compose.waitForText("Тихий садовник")
        compose.onAllNodesWithText("Изменить")[0].performClick()
        // The name field is found by its current value and then replaced.
        compose.onNode(hasText("Тихий садовник") and hasSetTextAction()).performTextReplacement("Садовник Тихон")
        compose.onNodeWithText("Сохранить").performClick()
        compose.waitUntil(10_000) { compose.showsText("Садовник Тихон") && compose.showsText("Опубликовать") }

        compose.onAllNodesWithText("Опубликовать")[0].performClick()
        compose.waitForText("Опубликовать персонажа?")
        // Nothing is sent before the confirmation is accepted: the server's status is still null.
        assertNull(server.update { gardener.moderationStatus })
        inDialog("Опубликовать").performClick()
        compose.waitForText("На модерации")
        // Confirming sets the status to pending on the server and on screen.
        assertEquals("pending", server.update { gardener.moderationStatus })
        // Over the daily limit the server's answer is shown and nothing changes.
        compose.onNodeWithText("Опубликовать").performClick()
        inDialog("Опубликовать").performClick()
        compose.waitForText("Лимит публикаций на сегодня исчерпан: 1 в день.")

        // Cancelling keeps the character; the second try confirms, and index 0 is the renamed
        // gardener.
        compose.onAllNodesWithText("Удалить")[0].performClick()
        inDialog("Отмена").performClick()
        compose.onAllNodesWithText("Удалить")[0].performClick()
        inDialog("Удалить").performClick()
        compose.waitUntil(10_000) { !compose.showsText("Садовник Тихон") && compose.showsText("Кузнец Ярослав") }
        // Only the smith is left on the server.
        assertEquals(listOf("own-smith"), server.update { state -> state.characters.filter { it.authorId == userId }.map { it.id } })
    }

    @Test
    fun aFavouriteOpensItsChatAndOnceRemovedIsGoneFromTheCatalog() {
        // P2P is off for this class (the rule turns it off before the app loads its features).
        server.update { server.account(USER).favoriteIds += "102" }
        openOwnCharacters()
        compose.onVisible(hasText("Избранное") and hasClickAction()).performClick()
        compose.waitForText("Нова")
        // The services row offers ULTRA Duo while P2P RP is absent.
        compose.onNodeWithText("ULTRA Duo").assertExists()
        compose.onNodeWithText("P2P RP").assertDoesNotExist()

        compose.onNodeWithText("Нова").performClick()
        // Opening the favourite must navigate to its chat.
        compose.waitUntil(10_000) { compose.waitForIdle(); currentRoute() == ChatRoute("102") }
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.waitForText("Убрать")
        compose.onNodeWithText("Убрать").performClick()
        compose.waitForText("В избранном пока никого")
        // The server's favourites must be empty as well as the screen's.
        assertEquals(emptyList<String>(), server.update { server.account(USER).favoriteIds.toList() })

        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.onVisible(hasText("Персонажи") and hasClickAction()).performClick()
        compose.waitForText("Нова")
        // In the general catalog, Nova shows without any button to remove it from favourites.
        assertEquals(0, compose.onAllNodesWithContentDescription("Убрать из избранного").fetchSemanticsNodes().size)
    }

    /** The gallery's answer to the banner picker: a PNG. */
    private fun pickBanner() {
        compose.onNodeWithText("Выбрать изображение").performClick()
        val activity = shadowOf(compose.activity)
        // Robolectric records the picker's request instead of starting it, and its intent is
        // needed to answer it.
        val request = activity.nextStartedActivityForResult.intent
        val image = Uri.parse("content://gallery.test/moon.png")
        val png = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A)
        // The content resolver serves these bytes for the returned URI, so the app can read the
        // chosen file.
        shadowOf(compose.activity.contentResolver).registerInputStream(image, ByteArrayInputStream(png))
        // The gallery's OK is delivered on the UI thread; the button changing to Заменить shows
        // the image was taken.
        compose.runOnUiThread { activity.receiveResult(request, Activity.RESULT_OK, Intent().setData(image)) }
        compose.waitForText("Заменить")
    }

    private fun ownCharacter(id: String, name: String) = server.update {
        // A private character owned by the user is added to the server and returned, so tests can
        // later read its fields through server.update.
        Character(id, name, "", emptyList(), prompt = "Ты $name.", startMessage = "Здравствуй.", isPublic = false, authorId = userId)
            .also { c -> it.characters += c }
    }

    /** Through the side drawer, as a user opens the own characters. */
    private fun openOwnCharacters() {
        compose.waitForText("Главная")
        compose.onRoot().performTouchInput { swipeRight() }
        compose.onVisible(hasText("Свои персонажи") and hasClickAction()).performClick()
        // The services row appears once the own-characters screen has loaded.
        compose.waitUntil(10_000) { compose.showsText("Сервисы") }
    }

    /** Clicks the own characters' create button once it shows. */
    private fun openCreationFlow() {
        compose.waitForText("Создать первого персонажа")
        compose.onNodeWithText("Создать первого персонажа").performClick()
    }

    /** Opens the own characters and starts a new character from its flow's first page. */
    private fun startNewCharacter() {
        openOwnCharacters()
        openCreationFlow()
        // Starts the flow from its first page, which the creation button opens when no draft is
        // kept.
        compose.onNodeWithText("Начать").performClick()
    }

    /**
     * Matches only nodes inside a dialog, so a confirmation's button is not confused with a list
     * button of the same text.
     */
    private fun inDialog(text: String): SemanticsNodeInteraction = compose.onNode(hasText(text) and hasAnyAncestor(isDialog()))

    private companion object {
        const val USER = "services_user"
    }
}
