/*
 * Wraps Material 3's Slider so every caller gets the same colours. Value, range, steps and both
 * callbacks pass straight through. Only the thumb and track colours are fixed here.
 */
package ru.gallanor.tai.ui.components

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Shared Material 3 slider in the colours of [TaiExpressiveSwitch]; [onValueChangeFinished] runs once
 * a drag or a step ends.
 */
@Composable
fun TaiExpressiveSlider(
    value: Float,
    onValueChange: (Float) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    valueRange: ClosedFloatingPointRange<Float> = 0f..1f,
    steps: Int = 0,
    onValueChangeFinished: (() -> Unit)? = null,
) {
    // Colours are read from the theme at composition, so the slider follows the current light or
    // dark scheme and accent.
    val colors = MaterialTheme.colorScheme
    // Thumb and active track share primary. The inactive track uses surfaceContainerHighest so it
    // stays visible on surface backgrounds.
    Slider(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        enabled = enabled,
        valueRange = valueRange,
        steps = steps,
        onValueChangeFinished = onValueChangeFinished,
        colors = SliderDefaults.colors(
            thumbColor = colors.primary,
            activeTrackColor = colors.primary,
            inactiveTrackColor = colors.surfaceContainerHighest,
        ),
    )
}
