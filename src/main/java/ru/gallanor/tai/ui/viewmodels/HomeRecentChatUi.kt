/*
 * Immutable summary of one recent chat; bannerId may be null.
 */
package ru.gallanor.tai.ui.viewmodels

data class HomeRecentChatUi(
    val id: String,
    val name: String,
    val description: String,
    val bannerId: String?,
    val category: String
)
