/*
 * Backs a drawer: opening it loads the user profile into a state flow, and a random-character
 * request emits the chosen id as a one-shot event. Failures of the random pick show up as text in
 * actionError, while profile load failures are ignored and the last profile stays.
 */
package ru.gallanor.tai.ui.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

import ru.gallanor.tai.data.api.RetrofitClient
import ru.gallanor.tai.data.api.UserProfileDto
import ru.gallanor.tai.data.remote.AppDataRepository
import ru.gallanor.tai.util.toUserMessage

class DrawerViewModel : ViewModel() {
    private val api = RetrofitClient.api
    private val _profile = MutableStateFlow<UserProfileDto?>(null)
    val profile: StateFlow<UserProfileDto?> = _profile.asStateFlow()
    /**
     * With no replay, an id emitted while nobody collects is lost; the one-slot buffer lets emit
     * return at once for a slow collector.
     */
    private val _randomCharacterIds = MutableSharedFlow<String?>(extraBufferCapacity = 1)
    val randomCharacterIds: SharedFlow<String?> = _randomCharacterIds.asSharedFlow()
    private val _isOpeningRandomCharacter = MutableStateFlow(false)
    val isOpeningRandomCharacter = _isOpeningRandomCharacter.asStateFlow()
    private val _actionError = MutableStateFlow<String?>(null)
    val actionError = _actionError.asStateFlow()
    /**
     * Blocks overlapping profile loads when the drawer opens repeatedly.
     */
    private var isLoading = false

    fun onDrawerOpened() {
        _actionError.value = null
        if (!isLoading) {
            isLoading = true
            viewModelScope.launch {
                try {
                    // On an exception the previous profile stays, which is null before the first
                    // success.
                    _profile.value = AppDataRepository.getProfile()
                } catch (_: Exception) {
                } finally {
                    // Cleared even after a failure, so the next opening retries.
                    isLoading = false
                }
            }
        }
    }

    fun openRandomCharacter() {
        // Ignores requests while a pick is still in flight.
        if (_isOpeningRandomCharacter.value) return
        viewModelScope.launch {
            _isOpeningRandomCharacter.value = true
            _actionError.value = null
            try {
                val character = api.getRandomCharacter().character
                _randomCharacterIds.emit(character.id)
            } catch (e: Exception) {
                _actionError.value = e.toUserMessage("Не удалось выбрать случайного персонажа")
            } finally {
                // Reset on success and on failure alike.
                _isOpeningRandomCharacter.value = false
            }
        }
    }
}
