package ru.gallanor.tai.ui.theme

/** App-internal theme choice. */
enum class AppTheme { SYSTEM, LIGHT, DARK, AMOLED }
