/*
 * Builds an icon gradient and glyph color from a scheme's primary. It converts primary to hue,
 * saturation and lightness, shifts the hue slightly, and picks a lightness based on how dark the
 * surface is. It then uses contrastRatio and readableColor to keep both gradient stops at 4.6:1
 * against the chosen glyph. The JvmName annotation sets the Java-visible class name for these
 * top-level functions.
 */
@file:JvmName("IconPaletteKt")

package ru.gallanor.tai.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import kotlin.math.abs

fun harmoniousIconPalette(scheme: ColorScheme, hueOffset: Float): IconPalette {
    val p = scheme.primary
    val maximum = maxOf(p.red, p.green, p.blue)
    val minimum = minOf(p.red, p.green, p.blue)
    val delta = maximum - minimum
    val lightness = (maximum + minimum) / 2f
    // This is HSL saturation. A delta under 0.0001 is treated as gray, which avoids dividing by
    // zero when lightness is 0 or 1.
    val saturation = if (delta < 0.0001f) 0f else delta / (1f - abs(2f * lightness - 1f))
    val primaryHue = if (delta < 0.0001f) {
        0f
    } else {
        when (maximum) {
            // For red-dominant colors the hue can be negative: (1, 0, 0.5) gives -0.5 * 60 = -30°,
            // which the normalization below turns into 330°.
            p.red -> ((p.green - p.blue) / delta) % 6f
            p.green -> ((p.blue - p.red) / delta) + 2f
            else -> ((p.red - p.green) / delta) + 4f
        } * 60f
    }
    // The offset is clamped to ±30° and only applied to noticeably saturated colors.
    val gradientHue = primaryHue + if (saturation >= 0.08f) hueOffset.coerceIn(-30f, 30f) else 0f
    val normalizedHue = ((gradientHue % 360f) + 360f) % 360f
    // If white contrasts better with the surface, the surface is dark, so the icon body is lifted
    // to 0.70 lightness; otherwise it uses 0.40.
    val darkIcon = contrastRatio(Color.White, scheme.surface) > contrastRatio(Color.Black, scheme.surface)
    val mainLightness = if (darkIcon) 0.70f else 0.40f
    val main = Color.hsl(normalizedHue, saturation.coerceAtMost(0.72f), mainLightness)
    val glyph = if (contrastRatio(Color.White, main) >= 4.5) Color.White else Color.Black
    val top = readableColor(main, listOf(glyph), 4.6)
    // The bottom stop is blended 10% toward white on dark surfaces and toward black on light ones,
    // then re-checked against the glyph.
    val bottom = readableColor(lerp(main, if (darkIcon) Color.White else Color.Black, 0.10f), listOf(glyph), 4.6)

    return IconPalette(
        top = top,
        bottom = bottom,
        glyph = glyph,
    )
}
