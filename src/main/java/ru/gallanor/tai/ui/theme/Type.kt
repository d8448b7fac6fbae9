/*
 * Builds the app's Material 3 type scale for a chosen font mode. It starts from the library's
 * default Typography and, for every text style, swaps in the chosen font family. Some styles also
 * get new weights, line heights or letter spacing. Each style keeps its default font size.
 */
package ru.gallanor.tai.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import ru.gallanor.tai.R

/**
 * Created once and reused by every call, so each result is derived from the same untouched
 * defaults.
 */
private val BaseTypography = Typography()

/**
 * Only one face is declared, so every weight request, including Bold and SemiBold, is served from
 * this single font.
 */
private val ModernSansSerif7 = FontFamily(Font(R.font.modern_sans_serif_7))
/**
 * There is no SemiBold face, so styles asking for SemiBold get the closest declared weight
 * instead.
 */
private val Roboto = FontFamily(
    Font(R.font.roboto_regular, FontWeight.Normal),
    Font(R.font.roboto_medium, FontWeight.Medium),
    Font(R.font.roboto_bold, FontWeight.Bold)
)

/**
 * The mode must match exactly, case included; any other value falls back to the platform default
 * family.
 */
fun taiTypography(fontFamilyMode: String): Typography {
    val fontFamily = when (fontFamilyMode) {
        "roboto" -> Roboto
        "modern_sans_serif_7" -> ModernSansSerif7
        else -> FontFamily.Default
    }

    // Each copy changes only the named properties. Display and large headline styles get tighter,
    // negative tracking that grows with size, from -0.25sp up to -1.2sp. Body styles keep their
    // default weight, and label styles keep their default line height.
    return BaseTypography.copy(
        displayLarge = BaseTypography.displayLarge.copy(
            fontFamily = fontFamily,
            fontWeight = FontWeight.Bold,
            lineHeight = 62.sp,
            letterSpacing = (-1.2).sp
        ),
        displayMedium = BaseTypography.displayMedium.copy(
            fontFamily = fontFamily,
            fontWeight = FontWeight.Bold,
            lineHeight = 50.sp,
            letterSpacing = (-0.8).sp
        ),
        displaySmall = BaseTypography.displaySmall.copy(
            fontFamily = fontFamily,
            fontWeight = FontWeight.Bold,
            lineHeight = 42.sp,
            letterSpacing = (-0.5).sp
        ),
        headlineLarge = BaseTypography.headlineLarge.copy(
            fontFamily = fontFamily,
            fontWeight = FontWeight.Bold,
            lineHeight = 38.sp,
            letterSpacing = (-0.35).sp
        ),
        headlineMedium = BaseTypography.headlineMedium.copy(
            fontFamily = fontFamily,
            fontWeight = FontWeight.Bold,
            lineHeight = 34.sp,
            letterSpacing = (-0.25).sp
        ),
        headlineSmall = BaseTypography.headlineSmall.copy(
            fontFamily = fontFamily,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 30.sp
        ),
        titleLarge = BaseTypography.titleLarge.copy(
            fontFamily = fontFamily,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 28.sp
        ),
        titleMedium = BaseTypography.titleMedium.copy(
            fontFamily = fontFamily,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 24.sp
        ),
        titleSmall = BaseTypography.titleSmall.copy(
            fontFamily = fontFamily,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 20.sp
        ),
        bodyLarge = BaseTypography.bodyLarge.copy(
            fontFamily = fontFamily,
            lineHeight = 24.sp
        ),
        bodyMedium = BaseTypography.bodyMedium.copy(
            fontFamily = fontFamily,
            lineHeight = 21.sp
        ),
        bodySmall = BaseTypography.bodySmall.copy(
            fontFamily = fontFamily,
            lineHeight = 18.sp
        ),
        labelLarge = BaseTypography.labelLarge.copy(
            fontFamily = fontFamily,
            fontWeight = FontWeight.SemiBold
        ),
        labelMedium = BaseTypography.labelMedium.copy(
            fontFamily = fontFamily,
            fontWeight = FontWeight.Medium
        ),
        labelSmall = BaseTypography.labelSmall.copy(
            fontFamily = fontFamily,
            fontWeight = FontWeight.Medium
        )
    )
}
