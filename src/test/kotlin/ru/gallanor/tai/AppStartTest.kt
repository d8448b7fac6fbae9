/*
 * Checks that a start with no account logged in opens the login screen, found by its Telegram
 * username label. BackendRule is given no loginAs here.
 */
package ru.gallanor.tai

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    @get:Rule(order = 0)
    val backend = BackendRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun loggedOutStartShowsTheLoginScreen() {
        compose.onNodeWithText("Имя пользователя Telegram").assertExists()
    }
}
