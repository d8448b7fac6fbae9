/*
 * Holds quota usage figures for display.
 */
package ru.gallanor.tai.ui.viewmodels

/**
 * Состояние квоты
 */
data class HomeQuotaUi(
    val usedPercent: Float,
    val remainingPercent: Float,
    val paidTokenCredits: Int,
    val canStart: Boolean,
    val resetAt: String?
) {
    /**
     * Converts usedPercent to a clamped 0..1 fraction: 45 gives 0.45, 130 gives 1.
     */
    val progress: Float
        get() = (usedPercent / 100f).coerceIn(0f, 1f)
}
