/*
 * Computes WCAG-style relative luminance and contrast ratios, then moves colors toward black or
 * white until they meet a minimum contrast against every color in a list. contrastRatio feeds
 * readableColor, which scores a candidate by its worst background. withReadableContent applies
 * readableColor across a Material ColorScheme, adjusting primary first so that onPrimary is
 * checked against the adjusted value.
 */
package ru.gallanor.tai.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.lerp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

/**
 * Linearizes one sRGB channel in 0..1. Values at or below 0.04045 scale linearly and larger values
 * follow the 2.4 power curve, so 0.0 maps to 0.0 and 1.0 maps to 1.0.
 */
private fun luminanceChannel(c: Float): Double {
    return if (c <= 0.04045f) {
        c / 12.92
    } else {
        ((c + 0.055) / 1.055).pow(2.4)
    }
}

/**
 * Weights the linear channels by 0.2126, 0.7152 and 0.0722 and ignores alpha, giving 0 for black
 * and 1 for white.
 */
private fun Color.luminance(): Double {
    return 0.2126 * luminanceChannel(red) +
        0.7152 * luminanceChannel(green) +
        0.0722 * luminanceChannel(blue)
}

/**
 * The foreground is composited over the background first, so a translucent foreground is scored as
 * it would appear. Results run from 1 to 21; white on black gives 1.05 / 0.05 = 21.
 */
fun contrastRatio(foreground: Color, background: Color): Double {
    val foregroundLuminance = foreground.compositeOver(background).luminance()
    val backgroundLuminance = background.luminance()
    val lighter = max(foregroundLuminance, backgroundLuminance)
    val darker = min(foregroundLuminance, backgroundLuminance)
    return (lighter + 0.05) / (darker + 0.05)
}

/**
 * Scores a color by its lowest ratio across all backgrounds. An empty list makes minOf throw.
 */
private fun Color.worstCaseContrast(backgrounds: List<Color>): Double {
    return backgrounds.minOf { background -> contrastRatio(this, background) }
}

fun readableColor(
    preferred: Color,
    backgrounds: List<Color>,
    minimum: Double = 4.5,
): Color {
    // Alpha is dropped, so the returned color is always opaque and is scored as opaque.
    val candidate = preferred.copy(alpha = 1f)
    if (candidate.worstCaseContrast(backgrounds) >= minimum) return candidate

    val blackScore = Color.Black.worstCaseContrast(backgrounds)
    val whiteScore = Color.White.worstCaseContrast(backgrounds)
    // On a tie, black is chosen.
    val target = if (blackScore >= whiteScore) Color.Black else Color.White
    // Binary search for the smallest blend toward black/white that reaches the minimum contrast.
    var low = 0f
    var high = 1f
    // high is always either 1 or a fraction that has passed. After 20 halvings the interval is
    // under one millionth wide. If no blend passes, high stays 1 and the pure target is returned.
    repeat(20) {
        val fraction = (low + high) / 2f
        val candidateScore = lerp(candidate, target, fraction).worstCaseContrast(backgrounds)
        if (candidateScore >= minimum) {
            high = fraction
        } else {
            low = fraction
        }
    }
    return lerp(candidate, target, high)
}

fun ColorScheme.withReadableContent(): ColorScheme {
    // The two composited entries make text also meet the minimum where surfaceContainerHigh at 68%
    // opacity lies over black or over white.
    val surfaces = listOf(
        background,
        surface,
        surfaceVariant,
        surfaceContainerLowest,
        surfaceContainerLow,
        surfaceContainer,
        surfaceContainerHigh,
        surfaceContainerHighest,
        surfaceDim,
        surfaceBright,
        surfaceContainerHigh.copy(alpha = 0.68f).compositeOver(Color.Black),
        surfaceContainerHigh.copy(alpha = 0.68f).compositeOver(Color.White),
    )
    // Primary is resolved before the copy so that onPrimary is measured against the adjusted
    // primary. Each other on-color is checked only against its own unadjusted container, while
    // onSurface and onSurfaceVariant must pass on every surface.
    val readablePrimary = readableColor(primary, surfaces)
    return copy(
        primary = readablePrimary,
        onPrimary = readableColor(onPrimary, listOf(readablePrimary)),
        onPrimaryContainer = readableColor(onPrimaryContainer, listOf(primaryContainer)),
        onSecondary = readableColor(onSecondary, listOf(secondary)),
        onSecondaryContainer = readableColor(onSecondaryContainer, listOf(secondaryContainer)),
        onTertiary = readableColor(onTertiary, listOf(tertiary)),
        onTertiaryContainer = readableColor(onTertiaryContainer, listOf(tertiaryContainer)),
        onError = readableColor(onError, listOf(error)),
        onErrorContainer = readableColor(onErrorContainer, listOf(errorContainer)),
        onBackground = readableColor(onBackground, listOf(background)),
        onSurface = readableColor(onSurface, surfaces),
        onSurfaceVariant = readableColor(onSurfaceVariant, surfaces),
        inverseOnSurface = readableColor(inverseOnSurface, listOf(inverseSurface)),
    )
}
