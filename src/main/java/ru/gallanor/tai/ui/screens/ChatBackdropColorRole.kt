/*
 * Names the three theme color roles for drawing a backdrop figure.
 */
package ru.gallanor.tai.ui.screens

enum class ChatBackdropColorRole {
    PRIMARY,
    SECONDARY,
    TERTIARY
}
