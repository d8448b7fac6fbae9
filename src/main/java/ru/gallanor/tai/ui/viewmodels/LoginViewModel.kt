/*
 * Drives a two-step sign-in. requestCode sends an identifier and, on success, moves step to
 * InputCode carrying the returned user id. verifyCode then sends that id with the typed code and
 * stores the session token. step tells the UI which input to show, while state carries the
 * loading, sent, success or error outcome. init must supply a SessionManager before verifyCode can
 * save a session, and reset returns both flows to their starting values.
 */
package ru.gallanor.tai.ui.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import ru.gallanor.tai.data.api.LoginByTidRequest
import ru.gallanor.tai.data.api.RetrofitClient
import ru.gallanor.tai.data.api.TaiApi
import ru.gallanor.tai.data.api.VerifyCodeRequest
import ru.gallanor.tai.data.local.SessionManager
import ru.gallanor.tai.util.toUserMessage

class LoginViewModel : ViewModel() {

    private val api: TaiApi = RetrofitClient.api
    /**
     * Nullable because it arrives through init after construction; verifyCode reports an internal
     * error instead of saving while it is still null.
     */
    private var sessionManager: SessionManager? = null

    /**
     * Only a successful requestCode moves this to InputCode, and only reset moves it back to
     * InputId.
     */
    private val _step = MutableStateFlow<LoginStep>(LoginStep.InputId)
    val step: StateFlow<LoginStep> = _step.asStateFlow()

    private val _state = MutableStateFlow<LoginResultState>(LoginResultState.Idle)
    val state: StateFlow<LoginResultState> = _state.asStateFlow()

    fun init(sessionManager: SessionManager) {
        this.sessionManager = sessionManager
    }

    fun requestCode(identifier: String) {
        viewModelScope.launch {
            _state.value = LoginResultState.Loading
            try {
                val res = api.loginByTid(LoginByTidRequest(identifier))
                // Both success and a non-null user_id are required; a success without an id is
                // reported as an error built from the server text or the fallback.
                if (res.success && res.user_id != null) {
                    _step.value = LoginStep.InputCode(res.user_id, identifier)
                    _state.value = LoginResultState.CodeSent
                } else {
                    _state.value = LoginResultState.Error(localizeAuthError(res.error, "Ошибка при отправке кода"))
                }
            } catch (e: Exception) {
                _state.value = LoginResultState.Error(e.toUserMessage("Ошибка сети"))
            }
        }
    }

    fun verifyCode(code: String) {
        val currentStep = _step.value
        // The step is read before launching so the coroutine keeps the user id current at call
        // time; a call made before a code was sent does nothing and emits no state.
        if (currentStep !is LoginStep.InputCode) return

        viewModelScope.launch {
            _state.value = LoginResultState.Loading
            try {
                val res = api.verifyCode(VerifyCodeRequest(currentStep.userId, code))
                if (res.success && res.session_token != null) {
                    val manager = sessionManager
                    if (manager == null) {
                        _state.value = LoginResultState.Error("Внутренняя ошибка: сессия не инициализирована")
                        return@launch
                    }
                    // Server-returned id and name take priority; otherwise the id from the step
                    // and the literal "User" are used, and the same name goes into Success.
                    manager.saveSession(
                        res.session_token,
                        res.user_id ?: currentStep.userId,
                        res.username ?: "User"
                    )
                    _state.value = LoginResultState.Success(res.username ?: "User")
                } else {
                    _state.value = LoginResultState.Error(localizeAuthError(res.error, "Неверный код"))
                }
            } catch (e: Exception) {
                _state.value = LoginResultState.Error(e.toUserMessage("Ошибка сети"))
            }
        }
    }

    fun reset() {
        _step.value = LoginStep.InputId
        _state.value = LoginResultState.Idle
    }

    // Maps known server error messages to user-facing Russian text.
    private fun localizeAuthError(raw: String?, fallback: String): String {
        // Null, empty or whitespace-only input yields the fallback. Checks run in order, so a
        // message containing both "Too many failed attempts" and "Invalid code" gets the too-many
        // text.
        val text = raw?.trim().orEmpty()
        if (text.isBlank()) return fallback

        if (text.contains("Code not found", ignoreCase = true)) {
            return "Код не найден. Запросите новый код."
        }
        if (text.contains("Code expired", ignoreCase = true)) {
            return "Срок действия кода истёк. Запросите новый код."
        }
        if (text.contains("Too many failed attempts", ignoreCase = true)) {
            return "Слишком много неверных попыток. Запросите новый код."
        }
        if (text.contains("Invalid code", ignoreCase = true)) {
            // First number in the message is taken as the remaining attempts count
            val attempts = Regex("(\\d+)").find(text)?.groupValues?.getOrNull(1)
            // For example, "Invalid code, 2 attempts left" gives attempts 2; a message with no
            // digits gets the plain text.
            return if (attempts != null) "Неверный код. Осталось попыток: $attempts." else "Неверный код."
        }
        if (text.contains("Database not available", ignoreCase = true)) {
            return "Сервис временно недоступен. Попробуйте позже."
        }
        // Unrecognised messages are shown trimmed but otherwise unchanged.
        return text
    }
}
