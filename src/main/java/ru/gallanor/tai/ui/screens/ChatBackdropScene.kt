/*
 * Pairs a seed value with the figures that make up one backdrop.
 */
package ru.gallanor.tai.ui.screens

data class ChatBackdropScene(
    val seed: Int,
    val figures: List<ChatBackdropFigure>
)
