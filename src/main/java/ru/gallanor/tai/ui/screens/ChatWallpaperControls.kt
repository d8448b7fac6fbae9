/*
 * Builds the chat wallpaper UI: a full-size background that hosts a platform view, and a
 * bottom-sheet editor that imports an image and tunes blur, dim and tilt motion. The editor keeps
 * its own copy of the options and writes them to the store in coroutines, guarded by one busy flag
 * so only one store call runs at a time. Each successful write bumps a revision counter, which the
 * embedded preview passes on to the view so that it re-reads the store. The onChanged callback
 * tells the caller the stored wallpaper changed.
 */
package ru.gallanor.tai.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import ru.gallanor.tai.shared.ChatWallpaperStore
import ru.gallanor.tai.shared.ChatWallpaperView
import ru.gallanor.tai.ui.components.TaiExpressiveSlider
import ru.gallanor.tai.ui.components.TaiExpressiveSwitch
import ru.gallanor.tai.ui.localization.LocalizedText
import ru.gallanor.tai.util.toUserMessage

@Composable
fun ChatWallpaperBackground(store: ChatWallpaperStore, revision: Int, effects: Boolean) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // The view is created once per store and reused across recompositions; a different store
    // instance gets a fresh view.
    val view = remember(store) { ChatWallpaperView(context) }
    // The update block runs again whenever store, effects or revision change, so bumping revision
    // is how callers make the view re-read a store they have already written to.
    AndroidView(factory = { view }, modifier = Modifier.fillMaxSize(), update = { it.configure(store, effects, revision) })
    DisposableEffect(view, lifecycle) {
        // Runs on every lifecycle event and sets the view active only while the owner is at least
        // RESUMED, so it is inactive whenever the screen is paused or stopped.
        val observer = LifecycleEventObserver { _, _ -> view.setActive(lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) }
        lifecycle.addObserver(observer)
        // Applies the current state right away instead of waiting for the observer's first
        // callback.
        view.setActive(lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
        // Removing the observer when the view or lifecycle changes keeps an old view from being
        // driven by a stale lifecycle; the view itself is disposed with it.
        ChatWallpaperDisposable(lifecycle, observer, view)
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatWallpaperEditor(store: ChatWallpaperStore, onDismiss: () -> Unit, onChanged: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val screen = LocalConfiguration.current
    // Counter passed to the preview; each successful import or configure increments it to force
    // the preview to reconfigure.
    var previewRevision by remember { mutableIntStateOf(0) }
    // The stored options are read once per store and only seed the local state below; later edits
    // live in these state holders until written back.
    val initial = remember(store) { store.options() }
    var blur by remember { mutableFloatStateOf(initial.blur.toFloat()) }
    var dim by remember { mutableFloatStateOf(initial.dim.toFloat()) }
    var motion by remember { mutableStateOf(initial.motion) }
    var present by remember { mutableStateOf(initial.present) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Checked once; when it is false the motion switch stays disabled.
    val hasGyro = remember { ChatWallpaperStore.hasGyroscope(context) }

    // A null uri (the picker was closed without a choice) and a pick made while another store call
    // runs are both ignored.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null && !busy) {
            busy = true
            error = null
            scope.launch {
                try {
                    store.import(uri)
                    // The store drops the old blur with the old photo.
                    blur = 0f
                    // A successful import means a wallpaper now exists, which reveals the preview
                    // and enables the sliders and the Done button.
                    present = true
                    previewRevision += 1
                    onChanged()
                } catch (c: CancellationException) { throw c } catch (e: Exception) {
                    error = e.toUserMessage("Не удалось подготовить изображение.")
                } finally { busy = false }
            }
        }
    }

    // Dismissal is refused while busy, so an import or save is not cut off halfway.
    ModalBottomSheet(onDismissRequest = { if (!busy) onDismiss() }) {
        Column(
            Modifier
                .fillMaxWidth()
                .heightIn(max = (screen.screenHeightDp * 0.85f).dp)
                .verticalScroll(rememberScrollState())
                .padding(24.dp)
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            LocalizedText("Обои чата", style = MaterialTheme.typography.headlineSmall)
            LocalizedText("Только на этом устройстве и в этом диалоге", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)

            if (present) {
                Box(Modifier.fillMaxWidth().height(180.dp), contentAlignment = Alignment.Center) {
                    // Shapes the preview like the screen: a 400×800dp screen gives ratio 0.5, so
                    // the 180dp-tall box holds a 90dp-wide preview. The coerceAtLeast(1) keeps a
                    // zero height from dividing by zero.
                    Surface(Modifier.fillMaxHeight().aspectRatio(screen.screenWidthDp.toFloat() / screen.screenHeightDp.coerceAtLeast(1)), shape = MaterialTheme.shapes.large) {
                        // Passes false for effects, so the preview is configured without them.
                        ChatWallpaperBackground(store, previewRevision, false)
                    }
                }
                // A smallest width of 600dp or more is labelled as a tablet; anything narrower is
                // labelled as a phone.
                LocalizedText("Предпросмотр · ${if (screen.smallestScreenWidthDp >= 600) "планшет" else "телефон"}", style = MaterialTheme.typography.bodySmall)
            }

            FilledTonalButton(onClick = { picker.launch("image/*") }, enabled = !busy) { LocalizedText("Выбрать изображение") }

            // toInt truncates, so a slider at 12.9 shows and stores 12.
            LocalizedText("Размытие · ${blur.toInt()}")
            TaiExpressiveSlider(
                value = blur,
                onValueChange = { blur = it },
                onValueChangeFinished = {
                    if (!busy && present) {
                        busy = true
                        scope.launch {
                            try {
                                store.configure(blur.toInt(), dim.toInt(), motion)
                                previewRevision += 1
                                onChanged()
                            } catch (c: CancellationException) { throw c } catch (e: Exception) {
                                error = e.toUserMessage("Не удалось обновить предпросмотр.")
                            } finally { busy = false }
                        }
                    }
                },
                valueRange = 0f..30f,
                enabled = present && !busy,
            )

            LocalizedText("Затемнение · ${dim.toInt()}%")
            TaiExpressiveSlider(
                value = dim,
                onValueChange = { dim = it },
                onValueChangeFinished = {
                    if (!busy && present) {
                        busy = true
                        scope.launch {
                            try {
                                store.configure(blur.toInt(), dim.toInt(), motion)
                                previewRevision += 1
                                onChanged()
                            } catch (c: CancellationException) { throw c } catch (e: Exception) {
                                error = e.toUserMessage("Не удалось обновить предпросмотр.")
                            } finally { busy = false }
                        }
                    }
                },
                valueRange = 0f..85f,
                enabled = present && !busy,
            )

            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                TaiExpressiveSwitch(
                    checked = motion,
                    onCheckedChange = { motion = it },
                    enabled = present && hasGyro && !busy,
                )
                LocalizedText(
                    text = if (hasGyro) "Движение при наклоне" else "На устройстве нет гироскопа",
                    modifier = Modifier.weight(1f),
                )
            }
            LocalizedText("В энергосбережении и в фоне движение отключается", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)

            error?.let { LocalizedText(it, color = MaterialTheme.colorScheme.error) }
            // Shown for the whole of any import or configure call, the same window in which the
            // controls are disabled and dismissal is refused.
            if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())

            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Removal is called directly on the main thread with no busy handling. It reports
                // the change and closes the sheet without waiting.
                TextButton(
                    onClick = {
                        store.remove()
                        onChanged()
                        onDismiss()
                    },
                    enabled = !busy,
                ) { LocalizedText("Удалить обои") }
                // Clears any old error, then saves the current local values; the sheet closes only
                // if the save succeeds. On failure it stays open and shows the message.
                Button(
                    onClick = {
                        busy = true
                        error = null
                        scope.launch {
                            try {
                                store.configure(blur.toInt(), dim.toInt(), motion)
                                // No revision bump is needed here because the sheet and its
                                // preview close right after.
                                onChanged()
                                onDismiss()
                            } catch (c: CancellationException) { throw c } catch (e: Exception) {
                                error = e.toUserMessage("Не удалось сохранить обои.")
                            } finally { busy = false }
                        }
                    },
                    enabled = present && !busy,
                ) { LocalizedText("Готово") }
            }
        }
    }
}
