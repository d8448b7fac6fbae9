/*
 * Marks whether a backdrop figure belongs to the left or right side.
 */
package ru.gallanor.tai.ui.screens

enum class ChatBackdropSide {
    LEFT,
    RIGHT
}
