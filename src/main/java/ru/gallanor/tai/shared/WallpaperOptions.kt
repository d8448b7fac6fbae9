/*
 * Wallpaper settings. dim is a percentage that becomes the shade's alpha.
 */
package ru.gallanor.tai.shared

data class WallpaperOptions(
    val present: Boolean = false,
    val blur: Int = 0,
    val dim: Int = 30,
    val motion: Boolean = false,
)
