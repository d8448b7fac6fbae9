/*
 * Loads the persona list into observable state and sends persona changes to the remote API. Every
 * mutation goes through runAction, which sets busy, clears actionError, runs the call, refetches
 * the list into personasState and only then calls onComplete. A failed mutation only sets
 * actionError, leaving the shown list in place until dismissActionError clears the message.
 */
package ru.gallanor.tai.ui.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import ru.gallanor.tai.data.api.PersonaAvatarRequest
import ru.gallanor.tai.data.api.PersonaCreateRequest
import ru.gallanor.tai.data.api.PersonaUpdateRequest
import ru.gallanor.tai.data.api.PersonasResponse
import ru.gallanor.tai.data.api.RetrofitClient
import ru.gallanor.tai.util.toUserMessage

class PersonasViewModel : ViewModel() {
    private val api = RetrofitClient.api

    /**
     * Starts at Loading because init begins a fetch right away.
     */
    private val _personasState = MutableStateFlow<ViewState<PersonasResponse>>(ViewState.Loading)
    val personasState: StateFlow<ViewState<PersonasResponse>> = _personasState.asStateFlow()

    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy.asStateFlow()

    private val _actionError = MutableStateFlow<String?>(null)
    val actionError: StateFlow<String?> = _actionError.asStateFlow()

    init {
        loadPersonas()
    }

    fun loadPersonas() {
        viewModelScope.launch {
            // Only an explicit reload shows Loading; reloads after mutations swap in the new list
            // directly.
            _personasState.value = ViewState.Loading
            try {
                _personasState.value = ViewState.Success(api.getPersonas())
            } catch (e: Exception) {
                // The fallback text is passed to toUserMessage for when the exception yields no
                // message of its own.
                _personasState.value = ViewState.Error(e.toUserMessage("Не удалось загрузить персоны"))
            }
        }
    }

    fun create(request: PersonaCreateRequest, onComplete: () -> Unit) {
        runAction(onComplete) { api.createPersona(request) }
    }

    fun update(personaId: Int, request: PersonaUpdateRequest, onComplete: () -> Unit) {
        runAction(onComplete) { api.updatePersona(personaId, request) }
    }

    fun delete(personaId: Int) {
        runAction { api.deletePersona(personaId) }
    }

    fun activate(personaId: Int) {
        runAction { api.activatePersona(personaId) }
    }

    fun deactivate() {
        runAction { api.deactivatePersona() }
    }

    fun updateAvatar(personaId: Int, contentBase64: String, onComplete: () -> Unit) {
        runAction(onComplete) { api.updatePersonaAvatar(personaId, PersonaAvatarRequest(contentBase64)) }
    }

    fun deleteAvatar(personaId: Int) {
        runAction { api.deletePersonaAvatar(personaId) }
    }

    fun dismissActionError() {
        _actionError.value = null
    }

    // Runs a mutation and then reloads the list; ignored while another action is in progress.
    private fun runAction(onComplete: () -> Unit = {}, action: suspend () -> Any?) {
        // Calls made while busy are dropped, not queued, so their onComplete never runs.
        if (_busy.value) return
        viewModelScope.launch {
            _busy.value = true
            _actionError.value = null
            try {
                action()
                // If this refetch fails after the mutation succeeded, the error still lands in
                // actionError and onComplete is skipped.
                _personasState.value = ViewState.Success(api.getPersonas())
                onComplete()
            } catch (e: Exception) {
                _actionError.value = e.toUserMessage("Не удалось сохранить персону")
            } finally {
                // Runs on both success and failure so later actions are not blocked.
                _busy.value = false
            }
        }
    }
}
