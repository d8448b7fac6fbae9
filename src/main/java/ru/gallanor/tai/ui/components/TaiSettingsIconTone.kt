/*
 * Defines six named tones, each carrying a float hue offset from -30 to 30.
 */
package ru.gallanor.tai.ui.components

enum class TaiSettingsIconTone(val hueOffset: Float) {
    BLUE(0f),
    CYAN(-12f),
    GREEN(-30f),
    ORANGE(12f),
    PURPLE(30f),
    ROSE(24f)
}
