/*
 * Holds one backdrop figure's shape, side, color role, fractional position, dp sizes, rotation,
 * emphasis and delay in milliseconds.
 */
package ru.gallanor.tai.ui.screens

data class ChatBackdropFigure(
    val shape: ChatBackdropShape,
    val side: ChatBackdropSide,
    val colorRole: ChatBackdropColorRole,
    val xFraction: Float,
    val yFraction: Float,
    val widthDp: Float,
    val heightDp: Float,
    val strokeDp: Float,
    val rotationDegrees: Float,
    val emphasis: Float,
    val delayMillis: Long
)
