package ru.gallanor.tai.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Each value is 0xAARRGGBB. The leading FF keeps every color fully opaque; writing only six hex
 * digits would give alpha 0 and an invisible color.
 */
val Tai_Primary = Color(0xFF2196F3)
val Tai_OnPrimary = Color(0xFFFFFFFF)
val Tai_PrimaryContainer = Color(0xFFD4E7FF)
val Tai_OnPrimaryContainer = Color(0xFF001C3A)
val Tai_Secondary = Color(0xFF6482A0)
val Tai_OnSecondary = Color(0xFFFFFFFF)
val Tai_SecondaryContainer = Color(0xFFD9E9F6)
val Tai_OnSecondaryContainer = Color(0xFF10263A)
val Tai_Tertiary = Color(0xFF4F85B3)
val Tai_OnTertiary = Color(0xFFFFFFFF)
val Tai_TertiaryContainer = Color(0xFFD7EBFB)
val Tai_OnTertiaryContainer = Color(0xFF072033)
val Tai_Error = Color(0xFFB85252)
val Tai_OnError = Color(0xFFFFFFFF)
val Tai_ErrorContainer = Color(0xFFF7DEDE)
val Tai_OnErrorContainer = Color(0xFF441111)
val Tai_ErrorDark = Color(0xFFE7A6A6)
val Tai_OnErrorDark = Color(0xFF4A1C1C)
val Tai_ErrorContainerDark = Color(0xFF5A2A2A)
val Tai_OnErrorContainerDark = Color(0xFFF7DEDE)
/**
 * Background and Surface share one value here and in the dark set, so changing only one of them
 * splits the two.
 */
val Tai_Background = Color(0xFFF7FBFF)
val Tai_OnBackground = Color(0xFF1C1B1F)
val Tai_Surface = Color(0xFFF7FBFF)
val Tai_OnSurface = Color(0xFF1C1B1F)
val Tai_SurfaceVariant = Color(0xFFD8E5F0)
val Tai_OnSurfaceVariant = Color(0xFF485968)
/**
 * The surface-container steps darken from Lowest to Highest; keep that order when retuning.
 */
val Tai_SurfaceContainerLowest = Color(0xFFFFFFFF)
val Tai_SurfaceContainerLow = Color(0xFFF1F6FB)
val Tai_SurfaceContainer = Color(0xFFECF2F8)
val Tai_SurfaceContainerHigh = Color(0xFFE6EDF5)
val Tai_SurfaceContainerHighest = Color(0xFFE1E9F0)
val Tai_SurfaceBright = Color(0xFFF9FCFF)
val Tai_SurfaceDim = Color(0xFFE1E8EF)
val Tai_Outline = Color(0xFF6F8498)
val Tai_OutlineVariant = Color(0xFFBBC8D4)
val Tai_InverseSurface = Color(0xFF2B3138)
val Tai_InverseOnSurface = Color(0xFFEFF1F4)
val Tai_Scrim = Color(0xFF000000)
/**
 * Each On*ContainerDark repeats its light *Container value; for example, OnPrimaryContainerDark
 * and PrimaryContainer are both D4E7FF.
 */
val Tai_PrimaryDark = Color(0xFFA7D2FF)
val Tai_OnPrimaryDark = Color(0xFF00315D)
val Tai_PrimaryContainerDark = Color(0xFF0A4A84)
val Tai_OnPrimaryContainerDark = Color(0xFFD4E7FF)
val Tai_SecondaryDark = Color(0xFFB6CADE)
val Tai_OnSecondaryDark = Color(0xFF1E3448)
val Tai_SecondaryContainerDark = Color(0xFF344D63)
val Tai_OnSecondaryContainerDark = Color(0xFFD9E9F6)
val Tai_TertiaryDark = Color(0xFF98C3E8)
val Tai_OnTertiaryDark = Color(0xFF11314A)
val Tai_TertiaryContainerDark = Color(0xFF264B68)
val Tai_OnTertiaryContainerDark = Color(0xFFD7EBFB)
val Tai_BackgroundDark = Color(0xFF10161E)
val Tai_OnBackgroundDark = Color(0xFFE6ECF3)
val Tai_SurfaceDark = Color(0xFF10161E)
val Tai_OnSurfaceDark = Color(0xFFE6ECF3)
val Tai_SurfaceVariantDark = Color(0xFF293240)
val Tai_OnSurfaceVariantDark = Color(0xFFC5D2DF)
/**
 * Dark container steps lighten from Lowest to Highest, the reverse of the light ladder.
 */
val Tai_SurfaceContainerLowestDark = Color(0xFF0A1016)
val Tai_SurfaceContainerLowDark = Color(0xFF151B23)
val Tai_SurfaceContainerDark = Color(0xFF1A212B)
val Tai_SurfaceContainerHighDark = Color(0xFF202833)
val Tai_SurfaceContainerHighestDark = Color(0xFF27303B)
val Tai_SurfaceBrightDark = Color(0xFF2A333F)
/**
 * This matches SurfaceDark and BackgroundDark, both 10161E.
 */
val Tai_SurfaceDimDark = Color(0xFF10161E)
val Tai_OutlineDark = Color(0xFF8091A2)
val Tai_OutlineVariantDark = Color(0xFF465563)
val Tai_InverseSurfaceDark = Color(0xFFE6ECF3)
val Tai_InverseOnSurfaceDark = Color(0xFF26303A)
