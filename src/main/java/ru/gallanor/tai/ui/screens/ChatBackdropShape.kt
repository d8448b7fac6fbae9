/*
 * Lists the three outline shapes a backdrop figure can take.
 */
package ru.gallanor.tai.ui.screens

enum class ChatBackdropShape {
    SQUIRCLE,
    RING,
    PILL
}
