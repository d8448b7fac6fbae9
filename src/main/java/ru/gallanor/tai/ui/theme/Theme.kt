/*
 * Builds the app's Material 3 expressive colour scheme from a theme mode, a dynamic-colour switch
 * and an accent id, then wraps content in MaterialExpressiveTheme. TaiTheme first picks a base
 * scheme: the fixed light or dark palette, a pure-black AMOLED palette, or wallpaper-derived
 * dynamic colours on Android 12 and later. Unless dynamic colours are in effect, withAccent then
 * re-tints that base with tones looked up in accentTones or derived by appAccentTones.
 * expressiveAccents runs on every base scheme except the fixed AMOLED one, and once more at the
 * end of withAccent. All schemes and tone tables are immutable top-level values, so the result
 * depends only on the arguments, the system dark setting and the device's dynamic colours.
 */
package ru.gallanor.tai.ui.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.MaterialExpressiveTheme
import androidx.compose.material3.MotionScheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalContext
import ru.gallanor.tai.data.local.appAccentOptions

/**
 * Fixed light palette; inversePrimary borrows the dark primary and surfaceTint repeats primary, so
 * a later accent swap in withAccent must override both together.
 */
private val TaiLightColorScheme = lightColorScheme(
    primary                 = tai_Primary,
    onPrimary               = tai_OnPrimary,
    primaryContainer        = tai_PrimaryContainer,
    onPrimaryContainer      = tai_OnPrimaryContainer,
    inversePrimary          = tai_PrimaryDark,
    secondary               = tai_Secondary,
    onSecondary             = tai_OnSecondary,
    secondaryContainer      = tai_SecondaryContainer,
    onSecondaryContainer    = tai_OnSecondaryContainer,
    tertiary                = tai_Tertiary,
    onTertiary              = tai_OnTertiary,
    tertiaryContainer       = tai_TertiaryContainer,
    onTertiaryContainer     = tai_OnTertiaryContainer,
    background              = tai_Background,
    onBackground            = tai_OnBackground,
    surface                 = tai_Surface,
    onSurface               = tai_OnSurface,
    surfaceVariant          = tai_SurfaceVariant,
    onSurfaceVariant        = tai_OnSurfaceVariant,
    surfaceTint             = tai_Primary,
    inverseSurface          = tai_InverseSurface,
    inverseOnSurface        = tai_InverseOnSurface,
    error                   = tai_Error,
    onError                 = tai_OnError,
    errorContainer          = tai_ErrorContainer,
    onErrorContainer        = tai_OnErrorContainer,
    outline                 = tai_Outline,
    outlineVariant          = tai_OutlineVariant,
    scrim                   = tai_Scrim,
    surfaceBright           = tai_SurfaceBright,
    surfaceContainer        = tai_SurfaceContainer,
    surfaceContainerHigh    = tai_SurfaceContainerHigh,
    surfaceContainerHighest = tai_SurfaceContainerHighest,
    surfaceContainerLow     = tai_SurfaceContainerLow,
    surfaceContainerLowest  = tai_SurfaceContainerLowest,
    surfaceDim              = tai_SurfaceDim,
)

/**
 * Mirror of the light palette built from the dark tones; inversePrimary takes the light primary,
 * and scrim is the same value in both palettes.
 */
private val TaiDarkColorScheme = darkColorScheme(
    primary                 = tai_PrimaryDark,
    onPrimary               = tai_OnPrimaryDark,
    primaryContainer        = tai_PrimaryContainerDark,
    onPrimaryContainer      = tai_OnPrimaryContainerDark,
    inversePrimary          = tai_Primary,
    secondary               = tai_SecondaryDark,
    onSecondary             = tai_OnSecondaryDark,
    secondaryContainer      = tai_SecondaryContainerDark,
    onSecondaryContainer    = tai_OnSecondaryContainerDark,
    tertiary                = tai_TertiaryDark,
    onTertiary              = tai_OnTertiaryDark,
    tertiaryContainer       = tai_TertiaryContainerDark,
    onTertiaryContainer     = tai_OnTertiaryContainerDark,
    background              = tai_BackgroundDark,
    onBackground            = tai_OnBackgroundDark,
    surface                 = tai_SurfaceDark,
    onSurface               = tai_OnSurfaceDark,
    surfaceVariant          = tai_SurfaceVariantDark,
    onSurfaceVariant        = tai_OnSurfaceVariantDark,
    surfaceTint             = tai_PrimaryDark,
    inverseSurface          = tai_InverseSurfaceDark,
    inverseOnSurface        = tai_InverseOnSurfaceDark,
    error                   = tai_ErrorDark,
    onError                 = tai_OnErrorDark,
    errorContainer          = tai_ErrorContainerDark,
    onErrorContainer        = tai_OnErrorContainerDark,
    outline                 = tai_OutlineDark,
    outlineVariant          = tai_OutlineVariantDark,
    scrim                   = tai_Scrim,
    surfaceBright           = tai_SurfaceBrightDark,
    surfaceContainer        = tai_SurfaceContainerDark,
    surfaceContainerHigh    = tai_SurfaceContainerHighDark,
    surfaceContainerHighest = tai_SurfaceContainerHighestDark,
    surfaceContainerLow     = tai_SurfaceContainerLowDark,
    surfaceContainerLowest  = tai_SurfaceContainerLowestDark,
    surfaceDim              = tai_SurfaceDimDark,
)

/**
 * Keeps the dark palette's accent, error and outline roles but replaces background and surfaces
 * with black and a ladder of near-black greys; the identical surface values are repeated in
 * TaiTheme's dynamic AMOLED branch, so both places must change together.
 */
private val AmoledColorScheme = darkColorScheme(
    primary                 = tai_PrimaryDark,
    onPrimary               = tai_OnPrimaryDark,
    primaryContainer        = tai_PrimaryContainerDark,
    onPrimaryContainer      = tai_OnPrimaryContainerDark,
    inversePrimary          = tai_Primary,
    secondary               = tai_SecondaryDark,
    onSecondary             = tai_OnSecondaryDark,
    secondaryContainer      = tai_SecondaryContainerDark,
    onSecondaryContainer    = tai_OnSecondaryContainerDark,
    tertiary                = tai_TertiaryDark,
    onTertiary              = tai_OnTertiaryDark,
    tertiaryContainer       = tai_TertiaryContainerDark,
    onTertiaryContainer     = tai_OnTertiaryContainerDark,
    background              = Color(0xFF000000),
    onBackground            = tai_OnBackgroundDark,
    surface                 = Color(0xFF000000),
    onSurface               = tai_OnSurfaceDark,
    surfaceVariant          = Color(0xFF0D0D0D),
    onSurfaceVariant        = tai_OnSurfaceVariantDark,
    surfaceTint             = tai_PrimaryDark,
    inverseSurface          = tai_InverseSurfaceDark,
    inverseOnSurface        = tai_InverseOnSurfaceDark,
    error                   = tai_ErrorDark,
    onError                 = tai_OnErrorDark,
    errorContainer          = tai_ErrorContainerDark,
    onErrorContainer        = tai_OnErrorContainerDark,
    outline                 = tai_OutlineDark,
    outlineVariant          = tai_OutlineVariantDark,
    scrim                   = tai_Scrim,
    surfaceBright           = Color(0xFF1C1C1C),
    surfaceContainer        = Color(0xFF0A0A0A),
    surfaceContainerHigh    = Color(0xFF111111),
    surfaceContainerHighest = Color(0xFF181818),
    surfaceContainerLow     = Color(0xFF080808),
    surfaceContainerLowest  = Color(0xFF000000),
    surfaceDim              = Color(0xFF000000),
)

/**
 * Hand-picked tones per accent id: a working colour, container and on-container colour for each of
 * light and dark. withAccent checks this map before appAccentTones, so an id listed here never
 * uses derived tones; "blue" has no entry.
 */
private val accentTones = mapOf(
    "violet" to AccentTones(
        light = Color(0xFF6750A4),
        lightContainer = Color(0xFFE9DDFF),
        onLightContainer = Color(0xFF22005D),
        dark = Color(0xFFD0BCFF),
        darkContainer = Color(0xFF4F378B),
        onDarkContainer = Color(0xFFEADDFF),
    ),
    "emerald" to AccentTones(
        light = Color(0xFF006D4E),
        lightContainer = Color(0xFFB9F0D3),
        onLightContainer = Color(0xFF002114),
        dark = Color(0xFF78D8B3),
        darkContainer = Color(0xFF00513A),
        onDarkContainer = Color(0xFFB9F0D3),
    ),
    "coral" to AccentTones(
        light = Color(0xFFAD452F),
        lightContainer = Color(0xFFFFDAD2),
        onLightContainer = Color(0xFF3B0901),
        dark = Color(0xFFFFB4A4),
        darkContainer = Color(0xFF852D1C),
        onDarkContainer = Color(0xFFFFDAD2),
    ),
    "amber" to AccentTones(
        light = Color(0xFF855400),
        lightContainer = Color(0xFFFFDEAA),
        onLightContainer = Color(0xFF2A1800),
        dark = Color(0xFFFFC971),
        darkContainer = Color(0xFF633F00),
        onDarkContainer = Color(0xFFFFDEAA),
    ),
    "rose" to AccentTones(
        light = Color(0xFFAA3D69),
        lightContainer = Color(0xFFFFD9E5),
        onLightContainer = Color(0xFF3B001C),
        dark = Color(0xFFFFB0CC),
        darkContainer = Color(0xFF85264F),
        onDarkContainer = Color(0xFFFFD9E5),
    )
)

/**
 * Tones for an accent of appAccentOptions with no entry above, worked out from its colour the way
 * the entries above relate to theirs. "blue" is the base scheme's own accent and gets none.
 */
private fun appAccentTones(accent: String): AccentTones? {
    // Null when the id is not in appAccentOptions or is "blue", which makes withAccent return the
    // scheme untouched.
    val rgb = appAccentOptions.firstOrNull { it.id == accent && it.id != "blue" }?.rgb ?: return null
    val color = Color(rgb)
    // Each tone is the accent blended toward white or black; for example, lightContainer with
    // fraction 0.85 lies 85% of the way from the accent to white, while darkContainer keeps 70% of
    // the accent by moving only 30% toward black.
    return AccentTones(
        light = color,
        lightContainer = lerp(color, Color.White, 0.85f),
        onLightContainer = lerp(color, Color.Black, 0.7f),
        dark = lerp(color, Color.White, 0.55f),
        darkContainer = lerp(color, Color.Black, 0.3f),
        onDarkContainer = lerp(color, Color.White, 0.85f),
    )
}

/**
 * Root theme wrapper; with its defaults (system mode, no dynamic colours, "blue" accent), the
 * result is the fixed light or dark palette after expressiveAccents, with no accent tinting.
 */
@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
fun TaiTheme(
    appTheme: AppTheme = AppTheme.SYSTEM,
    useMonetColors: Boolean = false,
    accentColor: String = "blue",
    fontFamilyMode: String = "system",
    content: @Composable () -> Unit
) {
    // Read on every composition but only consulted in SYSTEM mode.
    val systemDark = isSystemInDarkTheme()
    // AMOLED counts as dark, so withAccent uses the dark tones and the dark paletteStrength for
    // it.
    val darkTheme = when (appTheme) {
        AppTheme.LIGHT  -> false
        AppTheme.DARK   -> true
        AppTheme.SYSTEM -> systemDark
        AppTheme.AMOLED -> true
    }
    val context = LocalContext.current
    // Branch order matters: AMOLED is tested first, so it wins even when dynamic colours are on,
    // and only the later branches see light, dark or system modes.
    val baseColorScheme = when {
        appTheme == AppTheme.AMOLED -> {
            // Dynamic colours need Android 12 (S), so on older devices, or with the switch off,
            // AMOLED falls back to the fixed black palette, which skips expressiveAccents.
            val monet = if (useMonetColors && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                dynamicDarkColorScheme(context).expressiveAccents(isDark = true) else null
            if (monet != null) {
                // Dynamic colors on pure-black surfaces
                monet.copy(
                    background = Color(0xFF000000), surface = Color(0xFF000000),
                    surfaceContainerLowest = Color(0xFF000000),
                    surfaceContainerLow    = Color(0xFF080808),
                    surfaceContainer       = Color(0xFF0A0A0A),
                    surfaceContainerHigh   = Color(0xFF111111),
                    surfaceContainerHighest = Color(0xFF181818),
                    surfaceBright = Color(0xFF1C1C1C), surfaceDim = Color(0xFF000000),
                    surfaceVariant = Color(0xFF0D0D0D),
                )
            } else AmoledColorScheme
        }
        // Same guard as the AMOLED branch; light or dark is chosen from the already resolved
        // darkTheme.
        useMonetColors && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            if (darkTheme) dynamicDarkColorScheme(context).expressiveAccents(isDark = true)
            else dynamicLightColorScheme(context).expressiveAccents(isDark = false)
        }
        // Fixed palettes are used whenever dynamic colours are off or unavailable.
        darkTheme -> TaiDarkColorScheme.expressiveAccents(isDark = true)
        else      -> TaiLightColorScheme.expressiveAccents(isDark = false)
    }
    // Uses the same condition as the base selection, so wallpaper-derived colours, including the
    // AMOLED dynamic variant, are never overwritten by the chosen accent.
    val colorScheme = if (useMonetColors && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        baseColorScheme
    } else {
        baseColorScheme.withAccent(
            accent = accentColor,
            darkTheme = darkTheme,
            amoled = appTheme == AppTheme.AMOLED,
        )
    }
    // Colours, expressive motion and the typography for fontFamilyMode are passed together to the
    // Material theme.
    MaterialExpressiveTheme(
        colorScheme  = colorScheme,
        motionScheme = MotionScheme.expressive(),
        typography   = taiTypography(fontFamilyMode),
        content      = content,
    )
}


// Tints the scheme towards the named accent; unknown accents leave it unchanged.
private fun ColorScheme.withAccent(
    accent: String,
    darkTheme: Boolean,
    amoled: Boolean,
): ColorScheme {
    // Lookup order is the fixed map, then derived tones, then no change; on the last path the
    // scheme is returned without a second expressiveAccents pass.
    val tones = accentTones[accent] ?: appAccentTones(accent) ?: return this
    // Sets how far surfaces move toward the accent container; for example, a light background
    // moves 0.16 × 0.24 = 0.0384 of the way, while surfaceContainer moves 0.16 × 0.50 = 0.08.
    val paletteStrength = if (darkTheme) 0.12f else 0.16f
    val workingAccent = if (darkTheme) tones.dark else tones.light
    val accentContainer = if (darkTheme) tones.darkContainer else tones.lightContainer
    val onAccentContainer = if (darkTheme) tones.onDarkContainer else tones.onLightContainer
    // Text on the accent is fixed (near-black on dark, white on light) rather than derived from
    // the accent's own brightness.
    val onAccent = if (darkTheme) Color(0xFF1B1B1F) else Color.White

    // Blends read the receiver's original values, not the new ones in this call. In AMOLED mode,
    // background, surface and the lowest three containers stay black, but surfaceVariant, High and
    // Highest are still tinted. The final expressiveAccents call means base schemes that already
    // went through it get their containers pulled toward the accent a second time.
    return copy(
        primary = workingAccent,
        onPrimary = onAccent,
        primaryContainer = accentContainer,
        onPrimaryContainer = onAccentContainer,
        inversePrimary = if (darkTheme) tones.light else tones.dark,
        secondary = lerp(secondary, workingAccent, 0.56f),
        secondaryContainer = lerp(secondaryContainer, accentContainer, 0.66f),
        tertiary = lerp(tertiary, workingAccent, 0.38f),
        tertiaryContainer = lerp(tertiaryContainer, accentContainer, 0.48f),
        background = if (amoled) background else lerp(background, accentContainer, paletteStrength * 0.24f),
        surface = if (amoled) surface else lerp(surface, accentContainer, paletteStrength * 0.24f),
        surfaceVariant = lerp(surfaceVariant, accentContainer, paletteStrength),
        surfaceTint = workingAccent,
        surfaceContainerLowest = if (amoled) surfaceContainerLowest else lerp(surfaceContainerLowest, accentContainer, paletteStrength * 0.20f),
        surfaceContainerLow = if (amoled) surfaceContainerLow else lerp(surfaceContainerLow, accentContainer, paletteStrength * 0.38f),
        surfaceContainer = if (amoled) surfaceContainer else lerp(surfaceContainer, accentContainer, paletteStrength * 0.50f),
        surfaceContainerHigh = lerp(surfaceContainerHigh, accentContainer, paletteStrength * 0.65f),
        surfaceContainerHighest = lerp(surfaceContainerHighest, accentContainer, paletteStrength * 0.72f),
        outline = lerp(outline, workingAccent, 0.18f),
    ).expressiveAccents(isDark = darkTheme)
}

/**
 * Pulls each container toward its own accent colour (26% in light and 14% in dark), then tints
 * surfaceVariant and the two highest containers toward primaryContainer (10% in light and 6% in
 * dark).
 */
private fun ColorScheme.expressiveAccents(isDark: Boolean): ColorScheme {
    val accentContainerStrength = if (isDark) 0.14f else 0.26f
    val surfaceTintStrength = if (isDark) 0.06f else 0.10f
    // Inside copy, primaryContainer on the right-hand side is still the receiver's value, so
    // surfaces blend toward the container as it was before this call's adjustment.
    return copy(
        primaryContainer = lerp(primaryContainer, primary, accentContainerStrength),
        secondaryContainer = lerp(secondaryContainer, secondary, accentContainerStrength),
        tertiaryContainer = lerp(tertiaryContainer, tertiary, accentContainerStrength),
        surfaceVariant = lerp(surfaceVariant, primaryContainer, surfaceTintStrength),
        surfaceContainerHigh = lerp(surfaceContainerHigh, primaryContainer, surfaceTintStrength),
        surfaceContainerHighest = lerp(surfaceContainerHighest, primaryContainer, surfaceTintStrength),
    )
}
