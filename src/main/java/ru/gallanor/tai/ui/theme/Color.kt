/*
 * Top-level Compose colors forming two matching palettes: names without a suffix hold light
 * values, and names ending in Dark hold the dark value for the same role. Each role pairs a fill
 * with an On color drawn over it. Every literal is a packed ARGB Long whose top byte, 0xFF, makes
 * the color fully opaque.
 */
package ru.gallanor.tai.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Fill and On values go together, so changing one alone alters the contrast of content drawn on
 * that fill.
 */
val tai_Primary = Color(0xFF2196F3)
val tai_OnPrimary = Color(0xFFFFFFFF)
val tai_PrimaryContainer = Color(0xFFD4E7FF)
val tai_OnPrimaryContainer = Color(0xFF001C3A)
val tai_Secondary = Color(0xFF6482A0)
val tai_OnSecondary = Color(0xFFFFFFFF)
val tai_SecondaryContainer = Color(0xFFD9E9F6)
val tai_OnSecondaryContainer = Color(0xFF10263A)
val tai_Tertiary = Color(0xFF4F85B3)
val tai_OnTertiary = Color(0xFFFFFFFF)
val tai_TertiaryContainer = Color(0xFFD7EBFB)
val tai_OnTertiaryContainer = Color(0xFF072033)
val tai_Error = Color(0xFFB85252)
val tai_OnError = Color(0xFFFFFFFF)
val tai_ErrorContainer = Color(0xFFF7DEDE)
val tai_OnErrorContainer = Color(0xFF441111)
/**
 * These dark error colors sit among the light values but belong to the dark palette.
 */
val tai_ErrorDark = Color(0xFFE7A6A6)
val tai_OnErrorDark = Color(0xFF4A1C1C)
val tai_ErrorContainerDark = Color(0xFF5A2A2A)
val tai_OnErrorContainerDark = Color(0xFFF7DEDE)
/**
 * Background and Surface share one value, as do their On colors.
 */
val tai_Background = Color(0xFFF7FBFF)
val tai_OnBackground = Color(0xFF1C1B1F)
val tai_Surface = Color(0xFFF7FBFF)
val tai_OnSurface = Color(0xFF1C1B1F)
val tai_SurfaceVariant = Color(0xFFD8E5F0)
val tai_OnSurfaceVariant = Color(0xFF485968)
/**
 * The light container ramp darkens step by step from Lowest, pure white, to Highest.
 */
val tai_SurfaceContainerLowest = Color(0xFFFFFFFF)
val tai_SurfaceContainerLow = Color(0xFFF1F6FB)
val tai_SurfaceContainer = Color(0xFFECF2F8)
val tai_SurfaceContainerHigh = Color(0xFFE6EDF5)
val tai_SurfaceContainerHighest = Color(0xFFE1E9F0)
val tai_SurfaceBright = Color(0xFFF9FCFF)
val tai_SurfaceDim = Color(0xFFE1E8EF)
val tai_Outline = Color(0xFF6F8498)
val tai_OutlineVariant = Color(0xFFBBC8D4)
val tai_InverseSurface = Color(0xFF2B3138)
val tai_InverseOnSurface = Color(0xFFEFF1F4)
val tai_Scrim = Color(0xFF000000)
val tai_PrimaryDark = Color(0xFFA7D2FF)
val tai_OnPrimaryDark = Color(0xFF00315D)
val tai_PrimaryContainerDark = Color(0xFF0A4A84)
/**
 * Dark On-container colors reuse light container values, e.g. D4E7FF here and in
 * tai_PrimaryContainer; secondary, tertiary and error do the same.
 */
val tai_OnPrimaryContainerDark = Color(0xFFD4E7FF)
val tai_SecondaryDark = Color(0xFFB6CADE)
val tai_OnSecondaryDark = Color(0xFF1E3448)
val tai_SecondaryContainerDark = Color(0xFF344D63)
val tai_OnSecondaryContainerDark = Color(0xFFD9E9F6)
val tai_TertiaryDark = Color(0xFF98C3E8)
val tai_OnTertiaryDark = Color(0xFF11314A)
val tai_TertiaryContainerDark = Color(0xFF264B68)
val tai_OnTertiaryContainerDark = Color(0xFFD7EBFB)
val tai_BackgroundDark = Color(0xFF10161E)
val tai_OnBackgroundDark = Color(0xFFE6ECF3)
val tai_SurfaceDark = Color(0xFF10161E)
val tai_OnSurfaceDark = Color(0xFFE6ECF3)
val tai_SurfaceVariantDark = Color(0xFF293240)
val tai_OnSurfaceVariantDark = Color(0xFFC5D2DF)
/**
 * The dark ramp runs the other way, lightening from Lowest to Highest.
 */
val tai_SurfaceContainerLowestDark = Color(0xFF0A1016)
val tai_SurfaceContainerLowDark = Color(0xFF151B23)
val tai_SurfaceContainerDark = Color(0xFF1A212B)
val tai_SurfaceContainerHighDark = Color(0xFF202833)
val tai_SurfaceContainerHighestDark = Color(0xFF27303B)
val tai_SurfaceBrightDark = Color(0xFF2A333F)
/**
 * Equals SurfaceDark and BackgroundDark, 0xFF10161E.
 */
val tai_SurfaceDimDark = Color(0xFF10161E)
val tai_OutlineDark = Color(0xFF8091A2)
val tai_OutlineVariantDark = Color(0xFF465563)
/**
 * Matches OnSurfaceDark.
 */
val tai_InverseSurfaceDark = Color(0xFFE6ECF3)
val tai_InverseOnSurfaceDark = Color(0xFF26303A)
