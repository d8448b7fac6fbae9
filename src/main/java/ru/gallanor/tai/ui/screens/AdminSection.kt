/*
 * Lists the admin sections, each carrying the Russian title displayed for it.
 */
package ru.gallanor.tai.ui.screens

internal enum class AdminSection(val title: String) {
    OVERVIEW("Обзор"),
    MODERATION("Модерация"),
    SAFETY("Жалобы"),
    TAGS("Категории"),
    USERS("Пользователи"),
    LOGS("Логи")
}
