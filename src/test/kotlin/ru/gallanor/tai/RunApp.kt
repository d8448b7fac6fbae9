package ru.gallanor.tai

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.view.View
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers
import ru.gallanor.tai.ui.navigation.TaiNavigator
import ru.gallanor.tai.ui.navigation.drawerRouteToNavKey

/**
 * Starts the app as its users run it (MainActivity under Robolectric, against the replacement server in
 * this JVM) and walks the steps given in the system property `run`, separated by ";":
 *   click TEXT (or an icon's description) · type LABEL=TEXT · code LABEL=USERNAME (types the code the server sent) · wait TEXT ·
 *   back · drawer (swipes the side drawer open) · open ROUTE (a route name of Routes.kt, for screens no control leads to yet) ·
 *   pick FILE (answers the file picker the app opened with this file) ·
 *   login USERNAME (signs in before the app starts; first step only)
 * After the start and after every step it prints the texts on screen and saves a screenshot under
 * target/screenshots. Not a test of its own: `mvn test -Dtest=RunApp -Drun="…"` (README).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RunApp {
    private val steps = System.getProperty("run").orEmpty().split(';').map { it.trim() }.filter { it.isNotEmpty() }

    @get:Rule(order = 0)
    val backend = BackendRule(steps.firstOrNull()?.takeIf { it.startsWith("login ") }?.removePrefix("login ")?.trim())

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun run() {
        settle()
        show(0, "start")
        steps.filterNot { it.startsWith("login ") }.forEachIndexed { index, step ->
            perform(step)
            settle()
            show(index + 1, step)
        }
    }

    private fun perform(step: String) {
        val command = step.substringBefore(' ')
        val argument = step.substringAfter(' ', "")
        when (command) {
            // A text first; else an icon button by its description.
            "click" -> compose.onAllNodesWithText(argument).takeIf { it.fetchSemanticsNodes().isNotEmpty() }
                .let { it ?: compose.onAllNodesWithContentDescription(argument) }[0].performClick()
            "type" -> field(argument.substringBefore('=')).performTextInput(argument.substringAfter('='))
            "code" -> field(argument.substringBefore('='))
                .performTextInput(backend.server.lastCode(argument.substringAfter('=')) ?: error("no code sent"))
            "wait" -> compose.waitUntil(10_000) { compose.onAllNodesWithText(argument).fetchSemanticsNodes().isNotEmpty() }
            "back" -> compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
            "open" -> compose.runOnUiThread {
                TaiNavigator.current!!.navigate(drawerRouteToNavKey(argument) ?: error("unknown route: $argument"))
            }
            "pick" -> compose.runOnUiThread {
                val picker = shadowOf(compose.activity).nextStartedActivityForResult ?: error("no picker is open")
                val result = Intent().setData(Uri.fromFile(File(argument).absoluteFile))
                shadowOf(compose.activity).receiveResult(picker.intent, Activity.RESULT_OK, result)
            }
            "drawer" -> compose.onRoot().performTouchInput { swipeRight() }
            else -> error("unknown step: $step")
        }
    }

    private fun field(label: String) =
        compose.onAllNodes(hasSetTextAction() and hasText(label, substring = true))[0]

    /** Lets network answers arrive and the UI recompose. */
    private fun settle() {
        repeat(5) {
            compose.waitForIdle()
            Thread.sleep(200)
        }
    }

    private fun show(index: Int, name: String) {
        val texts = mutableListOf<String>()
        fun collect(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { texts += "[${it.text}]" }
            node.children.forEach(::collect)
        }
        // Each window (the activity's, then any dialog over it) is a root of its own.
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::collect)
        val root = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        compose.runOnUiThread {
            val canvas = Canvas(bitmap)
            val windowManager = ReflectionHelpers.callStaticMethod<Any>(Class.forName("android.view.WindowManagerGlobal"), "getInstance")
            for (window in ReflectionHelpers.getField<List<View>>(windowManager, "mViews")) {
                val at = IntArray(2).also(window::getLocationOnScreen)
                canvas.save()
                canvas.translate(at[0].toFloat(), at[1].toFloat())
                window.draw(canvas)
                canvas.restore()
            }
        }
        val dir = File(System.getProperty("screenshot.dir") ?: "target/screenshots").apply { mkdirs() }
        val png = File(dir, "%02d.png".format(index))
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== $name  (screenshot ${png.path})")
        texts.forEach { println("   $it") }
    }
}
