package ru.gallanor.tai.ui.screens

/**
 * The settings pages the overview opens (SettingsDetailRoute carries the name), each with its top
 * bar title.
 */
enum class SettingsCategory(val title: String) {
    CHAT("Чат и ответы"),
    APPEARANCE("Оформление"),
    NAVIGATION("Навигация"),
    LANGUAGE("Язык приложения"),
    ABOUT("О приложении"),
}
