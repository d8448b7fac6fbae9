package ru.gallanor.tai.ui.viewmodels

/**
 * Sealed класс, описывающий результат авторизации.
 */
sealed class LoginResultState {
    /** Начальное состояние экрана */
    object Idle : LoginResultState()

    /** Идёт загрузка... */
    object Loading : LoginResultState()

    /** Код отправлен */
    object CodeSent : LoginResultState()

    /**
     * Ошибка. [message] — текст ошибки.
     */
    data class Error(val message: String) : LoginResultState()

    /**
     * Авторизация успешна.
     * [username] — имя пользователя.
     */
    data class Success(val username: String) : LoginResultState()
}
