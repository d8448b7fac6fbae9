/*
 * Copies one chat message to the clipboard when invoked. Text goes in as plain text: model replies
 * pass through htmlToPlainText and other roles through decodeHtmlEntities. Images are copied from
 * their absolute media URL. A snackbar reports the result. The copy and the snackbar run in a
 * coroutine launched on scope.
 */
package ru.gallanor.tai.ui.screens

import android.content.ClipData
import android.content.Context

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.platform.Clipboard

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import ru.gallanor.tai.data.api.ChatMessageDto
import ru.gallanor.tai.ui.localization.tr
import ru.gallanor.tai.util.copyImageToClipboard
import ru.gallanor.tai.util.decodeHtmlEntities

class CopyMessageAction(
    private val scope: CoroutineScope,
    private val isImage: Boolean,
    private val msg: ChatMessageDto,
    private val context: Context,
    private val snackbarHostState: SnackbarHostState,
    private val clipboard: Clipboard,
    private val selectedMessageKeyState: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        copyAndClearSelection()
    }

    fun copyAndClearSelection() {
        scope.launch {
            if (!isImage) {
                val text = if (msg.role == "model") htmlToPlainText(msg.content) else decodeHtmlEntities(msg.content)
                val clipData = ClipData.newPlainText("Сообщение T-AI", text)
                clipboard.setClipEntry(ClipEntry(clipData))
                snackbarHostState.showSnackbar(tr("Скопировано"))
            } else {
                val absoluteUrl = absoluteMediaUrl(msg.media_url)
                // This is true only when the URL resolves to non-null and the image copy returns
                // true, so a null URL gives the failure message.
                val copied = absoluteUrl?.let { copyImageToClipboard(context, it) } == true
                snackbarHostState.showSnackbar(tr(if (copied) "Изображение скопировано" else "Не удалось скопировать изображение"))
            }
        }
        // This runs as soon as launch returns, without waiting for the copy or the snackbar.
        selectedMessageKeyState.value = null
    }
}
