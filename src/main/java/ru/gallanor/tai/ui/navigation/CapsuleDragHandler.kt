/*
 * Lets the user drag the bottom-navigation capsule indicator after a long press, then navigates to
 * the slot nearest the release point. It sets and clears the dragging flag and writes the offset
 * state, which are the same kinds of state that animateCapsuleIndicator checks and drives.
 */
package ru.gallanor.tai.ui.navigation

import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.navigation3.runtime.NavKey

/**
 * Обработчик драга для индикатора капсулы: long-press старт, clamp позиции, onDragEnd навигирует по индексу.
 */
internal class CapsuleDragHandler(
	private val view: View,
	private val isDragging: MutableState<Boolean>,
	private val itemWidthPx: Float,
	private val onNavigate: (NavKey) -> Unit,
	private val indicatorOffsetPx: MutableFloatState,
	private val maxOffsetPx: Float,
) : PointerInputEventHandler {
	override suspend fun PointerInputScope.invoke() {
		// Each drag delta is added to the offset and clamped to 0..maxOffsetPx, so with a 240px
		// maximum a push to 260 stays at 240. On release the flag is cleared before navigating,
		// and the nearest slot comes from bottomNavigationIndexForOffset. A cancel only clears the
		// flag and leaves the offset where the finger stopped.
		detectDragGesturesAfterLongPress(
			onDragStart = {
				isDragging.value = true
				view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
			},
			onDrag = { change, drag ->
				change.consume()
				var newOffset = indicatorOffsetPx.floatValue + drag.x
				newOffset = newOffset.coerceIn(0f, maxOffsetPx)
				indicatorOffsetPx.floatValue = newOffset
			},
			onDragEnd = {
				val nearestIndex = bottomNavigationIndexForOffset(indicatorOffsetPx.floatValue, itemWidthPx)
				isDragging.value = false
				onNavigate(bottomNavigationItems[nearestIndex].route)
			},
			onDragCancel = {
				isDragging.value = false
			},
		)
	}
}
