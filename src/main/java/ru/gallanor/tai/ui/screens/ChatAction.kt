package ru.gallanor.tai.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Data class equality also compares onClick; destructive defaults to false. ChatActionMenu groups the
 * actions by section; destructive ones are listed apart, whatever their section.
 */
internal data class ChatAction(
    val icon: ImageVector,
    val label: String,
    val enabled: Boolean,
    val onClick: () -> Unit,
    val destructive: Boolean = false,
    val section: ChatActionSection = ChatActionSection.Chat,
)
