/*
 * Exercises the personas screen against BackendRule's server: creating and activating personas,
 * the limit of three, deleting after a confirmation, and uploading and removing an avatar. Each
 * test seeds the account through server.update, opens the screen through the app's navigator,
 * drives the UI, and then reads the server's state back through update. The counter text "Персон:
 * N из 3" shows that the screen has loaded the list. The document picker is answered through
 * Robolectric's activity shadow, and image contents come from streams registered with the content
 * resolver's shadow.
 */
package ru.gallanor.tai

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import ru.gallanor.tai.ui.navigation.PersonasRoute
import ru.gallanor.tai.ui.navigation.TaiNavigator
import stubserver.addPersona

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PersonasScreenTest {
    @get:Rule(order = 0)
    val backend = BackendRule(loginAs = "persona_fan")

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Getters, not stored values, so every use reads the rule's current server and account.
     */
    private val server get() = backend.server
    private val account get() = server.account("persona_fan")

    /** The server lives as long as the test JVM: each test starts from an account without personas. */
    @Before
    fun clearPersonas() = server.update { account.personas.clear(); account.activePersonaId = null }

    @Test
    fun createdAndActivatedPersonaIsShownActiveAfterReopening() {
        // Seeds one persona and makes it active; also returns the persona so its id can be
        // compared later.
        val first = server.update { state -> state.addPersona(account, "Первая").also { account.activePersonaId = it.id } }
        openPersonas()
        waitFor("Персон: 1 из 3")
        compose.onNodeWithText("Создать").performClick()
        field("Имя").performTextInput("Лира")
        field("Описание").performTextInput("Странствующая бардесса")
        compose.onNodeWithText("Сохранить").performClick()
        waitFor("Персон: 2 из 3")
        compose.onNodeWithText("Сделать активной").performClick()
        // Waits on the server's state, not the screen, until activation has moved the active id
        // away from the first persona.
        compose.waitUntil(10_000) { server.update { account.activePersonaId } != first.id }

        reopenPersonas()
        waitFor("Персон: 2 из 3")
        // One active at a time: activating Лира took the mark from the first persona.
        compose.onAllNodesWithText("Активна").assertCountEquals(1)
        compose.onNodeWithText("Сделать активной").assertExists()
        assertEquals("Лира", server.update { account.personas.first { it.id == account.activePersonaId }.name })
    }

    @Test
    fun creatingBeyondTheLimitIsRefusedWithTheServersMessage() {
        // Two personas leave one place free, so the form opens with the Создать button still
        // enabled.
        server.update { state -> repeat(2) { state.addPersona(account, "Персона $it") } }
        openPersonas()
        waitFor("Персон: 2 из 3")
        compose.onNodeWithText("Создать").performClick()
        field("Имя").performTextInput("Лишняя")
        // Another device takes the last place while the form is open.
        server.update { state -> state.addPersona(account, "С другого устройства") }
        compose.onNodeWithText("Сохранить").performClick()
        // The server refuses the save once the third place is taken, and the app shows the limit
        // message in a dialog.
        waitFor("Достигнут лимит персон: 3.")
        compose.onNodeWithText("Понятно").performClick()
        compose.onNodeWithText("Отмена").performClick()
        // The account still holds three personas, so the refused one was not added.
        assertEquals(3, server.update { account.personas.size })

        reopenPersonas()
        waitFor("Персон: 3 из 3")
        compose.onNodeWithText("Достигнут лимит персон").assertExists()
        // At 3 of 3 the screen shows the limit notice and disables creating.
        compose.onNodeWithText("Создать").assertIsNotEnabled()
    }

    @Test
    fun deletingAsksFirst() {
        server.update { state -> state.addPersona(account, "Тень").also { account.activePersonaId = it.id } }
        openPersonas()
        waitFor("Тень")
        compose.onNodeWithContentDescription("Удалить").performClick()
        compose.onNodeWithText("Удалить персону?").assertExists()
        compose.onNodeWithText("Отмена").performClick()
        // Cancelling the confirmation leaves the persona both on screen and on the server.
        compose.onNodeWithText("Тень").assertExists()
        assertEquals(1, server.update { account.personas.size })

        compose.onNodeWithContentDescription("Удалить").performClick()
        compose.onNodeWithText("Удалить").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Тень").fetchSemanticsNodes().isEmpty() }
        assertEquals(0, server.update { account.personas.size })
        // Deleting the active persona also clears the account's active id.
        assertNull(server.update { account.activePersonaId })
    }

    @Test
    fun avatarIsUploadedFromAPickedImageAndRemoved() {
        val persona = server.update { state -> state.addPersona(account, "Эхо") }
        openPersonas()
        waitFor("Эхо")
        compose.onNodeWithContentDescription("Изменить").performClick()

        // A document the app cannot read ends in the fixed message; nothing is sent.
        pickImage(Uri.parse("content://test.images/missing.png"))
        waitFor("Не удалось подготовить аватар. Используйте JPEG, PNG или WEBP до 6 МБ.")

        // A file that is no image is refused by the server, in the app's words.
        pickImage(registered("content://test.images/notes.txt", "просто текст".toByteArray()))
        waitFor("Поддерживаются JPEG, PNG и WEBP.")
        compose.onNodeWithText("Понятно").performClick()

        // Encodes a real 8×8 PNG, so the server receives image bytes it accepts.
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        pickImage(registered("content://test.images/face.png", png))
        waitFor("Удалить аватар")
        // The !! and getValue fail the test if the persona has no avatar id or the server has no
        // avatar stored under it; otherwise the stored bytes must equal the upload exactly.
        assertArrayEquals(png, server.update { state -> state.personaAvatars.getValue(persona.avatarId!!).bytes })

        compose.onNodeWithText("Удалить аватар").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Удалить аватар").fetchSemanticsNodes().isEmpty() }
        assertNull(server.update { persona.avatarId })
        // Removing the avatar deletes the stored image as well, not just the persona's link to it.
        assertEquals(0, server.update { state -> state.personaAvatars.size })
    }

    private fun openPersonas() = compose.runOnUiThread { TaiNavigator.current!!.navigate(PersonasRoute) }

    /** Leaves the screen by its back button, as the user would, and opens it again. */
    private fun reopenPersonas() {
        compose.onNodeWithContentDescription("Назад").performClick()
        // Waits until the Персоны title is gone, that is until the screen has closed, before it is
        // opened again.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Персоны").fetchSemanticsNodes().isEmpty() }
        openPersonas()
    }

    private fun waitFor(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * onNode requires exactly one matching field and fails on none or on several.
     */
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))

    private fun registered(uri: String, bytes: ByteArray): Uri = Uri.parse(uri).also {
        // The supplier builds a fresh stream from the bytes on each open, so the same URI can be
        // read more than once.
        shadowOf(compose.activity.contentResolver).registerInputStreamSupplier(it) { bytes.inputStream() }
    }

    /** Clicks "Загрузить аватар" and answers the document picker the app starts with [uri]. */
    private fun pickImage(uri: Uri) {
        compose.onNodeWithText("Загрузить аватар").performClick()
        compose.runOnUiThread {
            // Takes the activity start the app recorded for a result; the next check fails unless
            // it is the system's open-document picker.
            val picker = shadowOf(compose.activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
            // Delivers the picked URI as the picker's successful result, as the system would when
            // the user chooses a file.
            shadowOf(compose.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
    }
}
