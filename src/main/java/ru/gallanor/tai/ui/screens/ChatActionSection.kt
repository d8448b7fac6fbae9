/*
 * Chat action sections, each with a Russian display title.
 */
package ru.gallanor.tai.ui.screens

enum class ChatActionSection(val title: String) {
    Scene("Сцена"),
    Context("Контекст"),
    Chat("Чат"),
}
