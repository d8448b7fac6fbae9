package ru.gallanor.tai.ui.viewmodels

/**
 * Состояние шага авторизации.
 *
 * [InputId]   — шаг 1: пользователь вводит идентификатор
 * [InputCode] — шаг 2: пользователь вводит код
 */
sealed class LoginStep {
    /** Шаг 1: ввод ID */
    object InputId : LoginStep()

    /**
     * Шаг 2: ввод кода.
     * [userId]     — ID пользователя
     * [identifier] — то что пользователь ввёл на первом шаге
     */
    data class InputCode(val userId: Long, val identifier: String) : LoginStep()
}
