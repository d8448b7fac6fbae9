/*
 * Tests the character catalog against the stub server: search, category filter, favourites and
 * their limit, paging, hiding familiar characters, the random pick and editing one's own
 * character. Most tests open the catalog by calling TaiNavigator directly, not through the drawer.
 * They poll the semantics tree through shown and waitFor, which give up after ten seconds. @Before
 * resets the reader's favourites and hide flag, and tests that add characters or events or change
 * the limit undo it in finally.
 */
package ru.gallanor.tai

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import ru.gallanor.tai.ui.navigation.CharacterProfileRoute
import ru.gallanor.tai.ui.navigation.CharactersRoute
import ru.gallanor.tai.ui.navigation.ChatRoute
import ru.gallanor.tai.ui.navigation.TaiNavigator
import stubserver.Character
import stubserver.MessageEvent

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CatalogTest {
    @get:Rule(order = 0)
    val backend = BackendRule(loginAs = USER)

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    private val server get() = backend.server

    /**
     * Runs before each test so favourites and the hide-familiar flag left from another test don't
     * change what the catalog shows.
     */
    @Before
    fun resetAccount() {
        server.update {
            server.account(USER).favoriteIds.clear()
            server.account(USER).hideFamiliarCharacters = false
        }
    }

    @Test
    fun searchAndCategoryNarrowTheListAndAFavouriteShowsOnTheProfile() {
        openCatalog()
        // The lower-case query is expected to find "Сыщик Громов". "Капитан Стрела" vanishing
        // shows the list was narrowed.
        compose.onNode(hasSetTextAction()).performTextInput("громов")
        compose.waitUntil(10_000) { shown("Сыщик Громов") && !shown("Капитан Стрела") }

        // Clears the query, then filters by the Детектив category from the Каталог section
        // instead.
        compose.onNodeWithContentDescription("Очистить").performClick()
        compose.onNodeWithText("Каталог").performClick()
        waitFor("Детектив")
        compose.onNodeWithText("Детектив").performClick()
        compose.waitUntil(10_000) { shown("Сыщик Громов") && !shown("Нова") }

        // With the list narrowed, only one add-to-favourites button exists. The wait polls the
        // server until id 103 is among the favourites.
        compose.onNodeWithContentDescription("Добавить в избранное").performClick()
        compose.waitUntil(10_000) { server.update { "103" in server.account(USER).favoriteIds } }
        compose.onNodeWithContentDescription("Открыть профиль").performClick()
        // The profile offers removing the favourite and starting a chat, but no editing, since the
        // reader is not the author.
        waitFor("Убрать из избранного")
        compose.onNodeWithText("Начать чат").assertExists()
        compose.onNodeWithText("Редактировать").assertDoesNotExist()
    }

    @Test
    fun scrollingToTheEndLoadsTheNextPage() {
        // Forty public clones in category 4, named "Клон 01" to "Клон 40" by %02d.
        val clones = (1..40).map { Character("clone-$it", "Клон %02d".format(it), "Копия для листания", listOf(4)) }
        server.update { it.characters += clones }
        try {
            openCatalog()
            compose.onNode(hasSetTextAction()).performTextInput("Клон")
            compose.waitUntil(10_000) { shown("Клон 01") && !shown("Капитан Стрела") }
            val list = compose.onNode(hasScrollToIndexAction())
            // After reaching index 29, the scroll to 39 is retried until it stops failing. The
            // test expects that index to exist only once the next items have loaded.
            list.performScrollToIndex(29)
            compose.waitUntil(10_000) { runCatching { list.performScrollToIndex(39) }.isSuccess }
            compose.onNodeWithText("Клон 40").assertExists()
        } finally {
            server.update { it.characters.removeAll(clones) }
        }
    }

    @Test
    fun favouriteOverTheLimitIsRolledBackWithItsMessage() {
        // A limit of zero makes any new favourite go over it.
        server.update { it.favoritesLimit = 0 }
        try {
            openCatalog()
            compose.onAllNodesWithContentDescription("Добавить в избранное")[0].performClick()
            waitFor("В избранном уже 0 персонажей — это предел.")
            // No button has turned into "remove", so the optimistic add was rolled back.
            compose.onAllNodesWithContentDescription("Убрать из избранного").assertCountEquals(0)
        } finally {
            server.update { it.favoritesLimit = 50 }
        }
    }

    @Test
    fun trendsHideTheCharactersOneHasTalkedToMuch() {
        // Records exactly familiarMessageThreshold messages from the reader to character 102,
        // timed at the server's now.
        val talks = server.update { state ->
            List(state.familiarMessageThreshold) { MessageEvent(server.account(USER).id, "102", state.now()) }
                .also { state.messageEvents += it }
        }
        try {
            openCatalog()
            compose.onNodeWithText("Нова").assertExists()
            // The only toggleable node is taken as the hide-familiar switch. Нова disappearing
            // while Капитан Стрела stays shows the filter applies.
            compose.onNode(isToggleable()).performClick()
            compose.waitUntil(10_000) { shown("Капитан Стрела") && !shown("Нова") }
        } finally {
            server.update { it.messageEvents.removeAll(talks) }
        }
    }

    @Test
    fun theRandomCharacterOpensItsChat() {
        openCatalog()
        compose.onNodeWithContentDescription("Случайный персонаж").performClick()
        // The route is no node: idle the app between looks so the answer reaches the navigator.
        compose.waitUntil(10_000) { compose.waitForIdle(); currentRoute() is ChatRoute }
        // The chosen id must belong to an existing public character.
        val id = (currentRoute() as ChatRoute).characterId
        assertTrue(server.update { state -> state.characters.any { it.id == id && it.isPublic } })
    }

    @Test
    fun editingOnesOwnCharacterFromItsProfileSavesTheNewText() {
        // A private character whose author is the reader, so its profile offers editing.
        val own = server.update {
            Character(
                "own-archivist", "Лунный архивист", "Хранитель лунной библиотеки.", emptyList(),
                prompt = "Ты хранитель библиотеки.", startMessage = "Здравствуй, путник.",
                isPublic = false, authorId = server.account(USER).id,
            ).also { c -> it.characters += c }
        }
        try {
            compose.runOnUiThread { TaiNavigator.current!!.navigate(CharacterProfileRoute(own.id)) }
            waitFor("Редактировать")
            compose.onNodeWithText("Редактировать").performClick()
            waitFor("Здравствуй, путник.")
            // The start-message field is found by its current text together with being editable.
            compose.onNode(hasText("Здравствуй, путник.") and hasSetTextAction()).performTextReplacement("Добро пожаловать в архив.")

            // Closing with a change asks first; staying keeps the edit.
            compose.onNodeWithContentDescription("Закрыть").performClick()
            // Staying in the editor keeps the replaced start message for the save.
            compose.onNodeWithText("Остаться").performClick()
            compose.onNode(hasText("Лунный архивист") and hasSetTextAction()).performTextReplacement("Звёздный архивист")
            compose.onNodeWithText("Сохранить").performClick()

            // Back on the profile, read again after the save.
            compose.waitUntil(10_000) { shown("Начать чат") && shown("Звёздный архивист") }
            // Checked inside server.update against the stored Character itself.
            server.update {
                assertEquals("Звёздный архивист", own.name)
                assertEquals("Добро пожаловать в архив.", own.startMessage)
            }
        } finally {
            server.update { it.characters.remove(own) }
        }
    }

    private fun openCatalog() {
        // Navigation runs on the UI thread. The list counts as loaded once "Капитан Стрела" shows.
        compose.runOnUiThread { TaiNavigator.current!!.navigate(CharactersRoute) }
        waitFor("Капитан Стрела")
    }

    /**
     * True as soon as any node with this text is in the tree, visible or not.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun waitFor(text: String) = compose.waitUntil(10_000) { shown(text) }

    private companion object {
        /**
         * The stub account every test in this class logs in as and resets.
         */
        const val USER = "catalog_reader"
    }
}
