package ru.gallanor.tai

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.HardwareRenderer
import android.graphics.PixelFormat
import android.graphics.RenderNode
import android.media.ImageReader
import android.provider.Settings
import android.net.Uri
import android.view.View
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import java.io.File
import java.util.UUID
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import ru.gallanor.tai.data.local.SessionManager
import org.robolectric.util.ReflectionHelpers
import ru.gallanor.tai.ui.navigation.TaiNavigator
import ru.gallanor.tai.ui.navigation.drawerRouteToNavKey

/**
 * Starts the app as its users run it (MainActivity under Robolectric, against the replacement server in
 * this JVM) and walks the steps given in the system property `run`, separated by ";":
 *   click TEXT (or an icon's description; in the dialog, when one is open) · scroll TEXT (or an icon's description:
 *   scrolls it onto the screen, as a swipe would, for a control below the fold) · type LABEL=TEXT ·
 *   code LABEL=USERNAME (types the code the server sent) · wait TEXT ·
 *   back · drawer (swipes the side drawer open) · open ROUTE (a route name of Routes.kt, for screens no control leads to yet) ·
 *   pick FILE (answers the file picker the app opened with this file) ·
 *   login USERNAME (signs in before the app starts) · publish CODE NAME [CHANGELOG] (the server announces
 *   that app version, with the rest of the step as its changelog, before the app starts); login and publish go first
 * After the start and after every step it prints the texts on screen and saves a screenshot under
 * target/screenshots. It also plays the parts that cannot be had: Firebase, which hands the app this
 * installation's ID at the start and after a login; the system's page that lets the app install
 * others, where the user allows it. Not a test of its own: `mvn test -Dtest=RunApp -Drun="…"` (README).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RunApp {
    private val steps = System.getProperty("run").orEmpty().split(';').map { it.trim() }.filter { it.isNotEmpty() }
    private val startSteps = steps.takeWhile { it.startsWith("login ") || it.startsWith("publish ") }
    private val installationId = "fid-" + UUID.randomUUID().toString().take(8)
    private var registeredFor: Long? = null

    @get:Rule(order = 0)
    val backend = BackendRule(startSteps.firstOrNull { it.startsWith("login ") }?.removePrefix("login ")?.trim()) {
        startSteps.filter { it.startsWith("publish ") }.forEach { step ->
            val parts = step.removePrefix("publish ").trim().split(' ', limit = 3)
            publishVersion(parts[0].toInt(), parts[1], parts.getOrElse(2) { "" })
        }
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun run() {
        settle()
        firebase()
        show(0, "start")
        steps.drop(startSteps.size).forEachIndexed { index, step ->
            perform(step)
            settle()
            firebase()
            system()
            show(index + 1, step)
        }
    }

    /** Firebase's part: the installation's ID, at the start and again once someone has signed in. */
    private fun firebase() {
        val userId = SessionManager(compose.activity).getUserId()
        if (registeredFor != null && (userId <= 0L || userId == registeredFor)) return
        registeredFor = userId
        deliverInstallationId(installationId)
        println("== Firebase: installation ID $installationId handed to the app")
    }

    /** The system's part: an activity the app started; on the page for installing apps the user allows it. */
    private fun system() {
        val intent = shadowOf(compose.activity.application).nextStartedActivity ?: return
        println("== system: the app started $intent")
        if (intent.action == Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES) {
            shadowOf(compose.activity.packageManager).setCanRequestPackageInstalls(true)
            println("== system: the user allows installing apps from T-AI")
        }
    }

    private fun perform(step: String) {
        val command = step.substringBefore(' ')
        val argument = step.substringAfter(' ', "")
        when (command) {
            "click" -> (onScreen(hasText(argument)) ?: onScreen(hasContentDescription(argument)) ?: error("not on screen: $argument"))
                .performClick()
            "scroll" -> scroll(argument)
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

    /**
     * The first node matching [matcher] that lies on screen (a closed drawer keeps its items off screen), in the
     * topmost window that holds one: a dialog covers the screen behind it.
     */
    private fun onScreen(matcher: SemanticsMatcher) = compose.onAllNodes(matcher).let { nodes ->
        val windows = compose.onAllNodes(isRoot()).fetchSemanticsNodes().map { it.layoutInfo }
        val found = nodes.fetchSemanticsNodes()
        found.indices.filter { found[it].boundsInRoot.width > 0f && found[it].boundsInRoot.left >= 0f }
            .sortedByDescending { index -> windows.indexOf(generateSequence(found[index]) { it.parent }.last().layoutInfo) }
            .firstOrNull()?.let { nodes[it] }
    }

    /**
     * Scrolls the innermost scrolling content that holds [text] (else that description) until the node stands in
     * that content's middle, or as far as the content goes: clear of a bar at the screen's edge, as after a swipe.
     */
    private fun scroll(text: String) {
        val matcher = if (inContent(hasText(text)) != null) hasText(text) else hasContentDescription(text)
        val node = (inContent(matcher) ?: error("not found: $text")).fetchSemanticsNode()
        val containers = compose.onAllNodes(hasScrollAction() and hasAnyDescendant(matcher))
        val index = containers.fetchSemanticsNodes().indexOfLast { it.positionInRoot.x >= 0f }
        if (index < 0) error("nothing scrolls to: $text")
        val container = containers[index].fetchSemanticsNode()
        val offset = node.positionInRoot.y + node.size.height / 2f - container.positionInRoot.y - container.size.height / 2f
        containers[index].performSemanticsAction(SemanticsActions.ScrollBy) { it(0f, offset) }
    }

    /** The first node matching [matcher] on screen or scrolled off it, but not in a closed drawer. */
    private fun inContent(matcher: SemanticsMatcher) = compose.onAllNodes(matcher).let { nodes ->
        nodes.fetchSemanticsNodes().indexOfFirst { it.positionInRoot.x >= 0f }.takeIf { it >= 0 }?.let { nodes[it] }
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
                canvas.drawBitmap(render(window), at[0].toFloat(), at[1].toFloat(), null)
            }
        }
        val dir = File(System.getProperty("screenshot.dir") ?: "target/screenshots").apply { mkdirs() }
        val png = File(dir, "%02d.png".format(index))
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== $name  (screenshot ${png.path})")
        texts.forEach { println("   $it") }
    }

    /**
     * Draws [window] as a device's screen does, through the hardware renderer (recorded into a RenderNode and rendered
     * into an ImageReader's surface), so that effects needing it, such as the fresh style's blur, draw as on a device.
     */
    private fun render(window: View): Bitmap {
        val node = RenderNode("screenshot").apply { setPosition(0, 0, window.width, window.height) }
        window.draw(node.beginRecording())
        node.endRecording()
        ImageReader.newInstance(window.width, window.height, PixelFormat.RGBA_8888, 1).use { reader ->
            val renderer = HardwareRenderer().apply {
                setSurface(reader.surface)
                setContentRoot(node)
            }
            renderer.createRenderRequest().syncAndDraw()
            renderer.destroy()
            return reader.acquireNextImage().use { image ->
                val plane = image.planes[0]
                val rendered = Bitmap.createBitmap(plane.rowStride / plane.pixelStride, window.height, Bitmap.Config.ARGB_8888)
                rendered.copyPixelsFromBuffer(plane.buffer)
                Bitmap.createBitmap(rendered, 0, 0, window.width, window.height)
            }
        }
    }
}
