/*
 * Shows an image URI in a full-screen black dialog where the user can pinch-zoom and pan it,
 * optionally type a caption, and then confirm or dismiss. The `visible` flag is false on the first
 * frame and turned on by a one-time effect, so the enter animation plays. `close` sets `closing`,
 * hides the content to play the exit animation, and reports the result only after the same
 * duration. The gesture handler writes zoom and offset, clamping the pan with the container size
 * from `onSizeChanged`, and `graphicsLayer` reads those values to transform the image.
 */
package ru.gallanor.tai.ui.components

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.rememberTransformableState
import androidx.compose.foundation.gestures.transformable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.gallanor.tai.ui.localization.LocalizedText
import ru.gallanor.tai.ui.localization.tr

/**
 * Callers are expected to remove the dialog in `onDismiss` or `onConfirm`. When `captionEnabled`
 * is false, `onConfirm` receives `initialCaption` unchanged.
 */
@Composable
fun TaiPhotoReview(
    uri: String,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
    captionEnabled: Boolean = false,
    initialCaption: String = "",
    confirmLabel: String = "Использовать фото",
) {
    val visible = remember { mutableStateOf(false) }
    val closing = remember { mutableStateOf(false) }
    // Saveable and keyed on `uri`, so typed text survives configuration changes but resets to
    // `initialCaption` when a different image is passed.
    val caption = rememberSaveable(uri) { mutableStateOf(initialCaption) }
    // Zoom and offset are keyed on `uri` but not saved, so a new image or a recreated activity
    // starts unzoomed and centred.
    val zoom = remember(uri) { mutableFloatStateOf(1f) }
    val offset = remember(uri) { mutableStateOf(Offset.Zero) }
    // Until the first layout reports a size, both pan bounds are 0, so any pan is clamped to the
    // centre.
    val containerSize = remember { mutableStateOf(IntSize.Zero) }
    val transformState = rememberTransformableState { zoomChange, panChange, _ ->
        zoom.floatValue = (zoom.floatValue * zoomChange).coerceIn(1f, 4f)
        val next = offset.value + panChange
        // Keep the zoomed image from being panned past its own edges
        val maxX = containerSize.value.width * (zoom.floatValue - 1f) / 2f
        val maxY = containerSize.value.height * (zoom.floatValue - 1f) / 2f
        offset.value = Offset(
            x = next.x.coerceIn(-maxX, maxX),
            y = next.y.coerceIn(-maxY, maxY),
        )
    }
    val scope = rememberCoroutineScope()
    val visualEffects = LocalVisualEffectsEnabled.current
    // This one value sets the enter tween, the exit tween and the delay in `close`, which keeps
    // the callback from firing before the exit animation ends.
    val duration = if (visualEffects) 260 else 220

    fun close(confirm: Boolean = false) {
        // Back press, outside dismiss, the close button and the confirm button all route here.
        // This guard makes only the first of them report a result.
        if (closing.value) return
        closing.value = true
        visible.value = false
        scope.launch {
            // Let the exit animation finish before reporting the result
            delay(duration.toLong())
            // The caption is read when the delay ends, not when `close` was called.
            if (confirm) onConfirm(caption.value) else onDismiss()
        }
    }

    // Keyed on `Unit`, so this runs once per entry into composition. Because `visible` starts
    // false, AnimatedVisibility sees a change and plays the enter transition.
    LaunchedEffect(Unit) { visible.value = true }
    Dialog(
        onDismissRequest = { close() },
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        // Handles back inside the dialog's own window, so back also animates through `close`.
        BackHandler { close() }
        Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
            AnimatedVisibility(
                visible = visible.value,
                enter = fadeIn(animationSpec = tween(duration)) + scaleIn(
                    animationSpec = tween(
                        duration,
                        easing = CubicBezierEasing(0.23f, 1f, 0.32f, 1f),
                    ),
                    initialScale = 0.94f,
                ),
                exit = fadeOut(animationSpec = tween(duration)) + scaleOut(
                    animationSpec = tween(duration),
                    targetScale = 0.96f,
                ),
            ) {
                Box(modifier = Modifier.fillMaxSize().imePadding()) {
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(top = 64.dp, bottom = if (captionEnabled) 140.dp else 90.dp)
                            .clipToBounds()
                            .onSizeChanged { containerSize.value = it }
                            .transformable(transformState),
                    ) {
                        AsyncImage(
                            model = uri,
                            contentDescription = tr("Предпросмотр фото"),
                            modifier = Modifier
                                .fillMaxSize()
                                .graphicsLayer {
                                    scaleX = zoom.floatValue
                                    scaleY = zoom.floatValue
                                    translationX = offset.value.x
                                    translationY = offset.value.y
                                },
                            contentScale = ContentScale.Fit,
                        )
                    }
                    // Dismisses through the same animated, guarded path as back.
                    IconButton(onClick = { close() }, modifier = Modifier.statusBarsPadding().padding(8.dp).size(48.dp)) {
                        Icon(Icons.Default.Close, null)
                    }
                    Column(
                        modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().navigationBarsPadding().padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        if (captionEnabled) {
                            OutlinedTextField(
                                value = caption.value,
                                onValueChange = { caption.value = it },
                                modifier = Modifier.fillMaxWidth(),
                                placeholder = { LocalizedText("Подпись") },
                                maxLines = 3,
                                colors = OutlinedTextFieldDefaults.colors(
                                    focusedTextColor = Color.White,
                                    unfocusedTextColor = Color.White,
                                    focusedPlaceholderColor = Color.LightGray,
                                    unfocusedPlaceholderColor = Color.LightGray,
                                ),
                            )
                        }
                        Button(
                            onClick = { close(confirm = true) },
                            modifier = Modifier.align(Alignment.End).heightIn(min = 48.dp),
                            enabled = !closing.value,
                            shape = CircleShape,
                        ) {
                            Icon(Icons.Default.Check, null)
                            Spacer(Modifier.width(8.dp))
                            LocalizedText(confirmLabel)
                        }
                    }
                }
            }
        }
    }
}
