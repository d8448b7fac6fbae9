/*
 * Springs the capsule indicator's pixel offset toward the selected slot and writes every animation
 * frame into the shared offset state, so anything that reads that state follows the motion.
 */
package ru.gallanor.tai.ui.navigation

import androidx.compose.animation.core.animate
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

/**
 * Анимация индикатора капсулы к позиции активного слота, если индикатор сейчас не перетаскивается.
 */
internal suspend fun animateCapsuleIndicator(
	selectedIndex: Int,
	itemWidthPx: Float,
	isDragging: MutableState<Boolean>,
	indicatorOffsetPx: MutableFloatState,
) {
	// While a drag is running, the drag keeps sole control of the offset.
	if (isDragging.value) return
	// Slots sit at whole multiples of the item width: index 2 with 80px items targets 160px.
	val target = selectedIndex * itemWidthPx
	animate(
		initialValue = indicatorOffsetPx.floatValue,
		targetValue = target,
		animationSpec = navigationSpring<Float>(),
	) { value, _ ->
		indicatorOffsetPx.floatValue = value
	}
}
