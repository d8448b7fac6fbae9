/*
 * Holds the settings screen's state as read-only StateFlows and keeps it in step with the server
 * through the TaiApi from RetrofitClient. Construction starts loadSettings, which fetches the
 * user's settings, maps model and length ids onto supported values, and derives a preset index
 * from temperature. Temperature and top-p change only locally, while the model, length and
 * language setters save at once. saveSettings snapshots every value and runs saves one at a time
 * under a mutex. The API key actions mark one provider as busy and reload settings after success,
 * and the error and success messages stay in their flows until cleared.
 */
package ru.gallanor.tai.ui.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import ru.gallanor.tai.AppSettings
import ru.gallanor.tai.data.api.ApiKeyRequest
import ru.gallanor.tai.data.api.RetrofitClient
import ru.gallanor.tai.data.api.TaiApi
import ru.gallanor.tai.data.api.UpdateSettingsRequest
import ru.gallanor.tai.data.api.UserSettingsDto
import ru.gallanor.tai.update.UpdateCheckResult
import ru.gallanor.tai.update.UpdateManager
import ru.gallanor.tai.util.toUserMessage

class SettingsViewModel : ViewModel() {
    private val api: TaiApi = RetrofitClient.api

    private val _settings = MutableStateFlow<UserSettingsDto?>(null)
    val settings: StateFlow<UserSettingsDto?> = _settings.asStateFlow()

    /**
     * Starts true because init launches a load straight away, so the screen begins in its loading
     * state.
     */
    private val _isLoading = MutableStateFlow(true)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    // API params
    private val _temperature = MutableStateFlow(0.9f)
    val temperature: StateFlow<Float> = _temperature.asStateFlow()

    private val _topP = MutableStateFlow(0.9f)
    val topP: StateFlow<Float> = _topP.asStateFlow()

    // Model preference
    private val _modelPreference = MutableStateFlow("low")
    val modelPreference: StateFlow<String> = _modelPreference.asStateFlow()

    private val _responseLength = MutableStateFlow("standard")
    val responseLength: StateFlow<String> = _responseLength.asStateFlow()

    /**
     * Seeded from AppSettings until a successful load replaces it with the server's value.
     */
    private val _language = MutableStateFlow(AppSettings.language.value)
    val language: StateFlow<String> = _language.asStateFlow()

    // Preset index
    private val _presetIndex = MutableStateFlow(2)
    val presetIndex: StateFlow<Int> = _presetIndex.asStateFlow()

    // API keys input
    private val _apiKeyInput = MutableStateFlow<Map<String, String>>(emptyMap())
    val apiKeyInput: StateFlow<Map<String, String>> = _apiKeyInput.asStateFlow()

    private val _saveSuccess = MutableStateFlow<String?>(null)
    val saveSuccess: StateFlow<String?> = _saveSuccess.asStateFlow()

    private val _isSavingSettings = MutableStateFlow(false)
    val isSavingSettings: StateFlow<Boolean> = _isSavingSettings.asStateFlow()

    /**
     * Holds a single provider name, or null when no key request is running.
     */
    private val _apiKeyBusyProvider = MutableStateFlow<String?>(null)
    val apiKeyBusyProvider: StateFlow<String?> = _apiKeyBusyProvider.asStateFlow()

    // 🔹 Состояние проверки обновлений
    private val _updateCheckState = MutableStateFlow<UpdateCheckState>(UpdateCheckState.Idle)
    val updateCheckState: StateFlow<UpdateCheckState> = _updateCheckState.asStateFlow()

    /**
     * Makes each queued save wait for the previous updateSettings call to finish.
     */
    private val settingsSaveMutex = Mutex()

    init {
        loadSettings()
    }

    // 🔹 Запуск ручной проверки обновлений
    fun checkForUpdates() {
        // Returns early while a check is already in progress.
        if (_updateCheckState.value == UpdateCheckState.Checking) return
        viewModelScope.launch {
            _updateCheckState.value = UpdateCheckState.Checking
            val result = UpdateManager.checkForUpdate(true)
            _updateCheckState.value = when (result) {
                is UpdateCheckResult.Available -> UpdateCheckState.Available(result.info)
                is UpdateCheckResult.UpToDate -> UpdateCheckState.UpToDate
                is UpdateCheckResult.Failed -> UpdateCheckState.Failed(result.message)
            }
        }
    }

    fun dismissUpdateCheckState() {
        _updateCheckState.value = UpdateCheckState.Idle
    }

    fun loadSettings() {
        viewModelScope.launch {
            _isLoading.value = true
            _error.value = null
            try {
                val s = api.getSettings()
                _settings.value = s
                _temperature.value = s.temperature
                _topP.value = s.top_p
                // Supported levels pass through; for example "gpt_openrouter" becomes "high",
                // "gemini_live" becomes "medium", and any other id becomes "low".
                _modelPreference.value = when (s.model_preference) {
                    "very_high", "medium", "low", "high" -> s.model_preference
                    // other ids map onto the supported levels
                    "gpt_openrouter" -> "high"
                    "gemini_live" -> "medium"
                    else -> "low"
                }
                // Only "short" and "long" are renamed; any other length is kept as sent.
                _responseLength.value = when (val length = s.response_length) {
                    "short" -> "micro"
                    "long" -> "large"
                    else -> length
                }
                _language.value = s.language
                // Detect preset by temperature
                _presetIndex.value = when {
                    s.temperature <= 0.4f -> 0
                    s.temperature <= 0.8f -> 1
                    s.temperature <= 1.0f -> 2
                    else -> 3
                }
            } catch (e: Exception) {
                // On failure the earlier values in every flow stay as they were.
                _error.value = e.toUserMessage("Ошибка загрузки настроек")
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * Neither setter saves; the caller must call saveSettings for temperature or top-p to reach
     * the server.
     */
    fun setTemperature(value: Float) { _temperature.value = value }
    fun setTopP(value: Float) { _topP.value = value }
    fun setModelPreference(model: String) {
        _modelPreference.value = model
        saveSettings()
    }
    fun setResponseLength(value: String) {
        _responseLength.value = value
        saveSettings()
    }
    fun setLanguage(value: String) {
        _language.value = value
        saveSettings()
    }
    /**
     * The index is stored even outside 0..3, but then temperature and top-p stay unchanged.
     */
    fun setPresetIndex(index: Int) {
        _presetIndex.value = index
        when (index) {
            0 -> { _temperature.value = 0.3f; _topP.value = 0.2f }
            1 -> { _temperature.value = 0.7f; _topP.value = 0.8f }
            2 -> { _temperature.value = 0.9f; _topP.value = 0.9f }
            3 -> { _temperature.value = 1.3f; _topP.value = 1.0f }
        }
    }

    /**
     * Sets the same pairs as setPresetIndex by name, without updating presetIndex or saving; an
     * unknown name does nothing.
     */
    fun applyPreset(preset: String) {
        when (preset) {
            "balanced" -> { _temperature.value = 0.7f; _topP.value = 0.8f }
            "adaptive" -> { _temperature.value = 0.3f; _topP.value = 0.2f }
            "unhinged" -> { _temperature.value = 1.3f; _topP.value = 1.0f }
            "creative" -> { _temperature.value = 0.9f; _topP.value = 0.9f }
        }
    }

    fun saveSettings() {
        // Captured before launching, so a save that waits on the mutex still sends the values from
        // when it was called.
        val requestSnapshot = UpdateSettingsRequest(
            temperature = _temperature.value,
            top_p = _topP.value,
            model_preference = _modelPreference.value,
            response_length = _responseLength.value,
            language = _language.value
        )
        viewModelScope.launch {
            settingsSaveMutex.withLock {
                _isSavingSettings.value = true
                try {
                    val result = api.updateSettings(requestSnapshot)
                    // Prefers the model the server reports as saved, then the one sent.
                    val savedModel = result.updated?.model_preference
                        ?: requestSnapshot.model_preference
                        ?: _modelPreference.value
                    // If settings never loaded, the safe call skips the copy and settings stays
                    // null.
                    _settings.value = _settings.value?.copy(
                        temperature = requestSnapshot.temperature ?: _temperature.value,
                        top_p = requestSnapshot.top_p ?: _topP.value,
                        model_preference = savedModel,
                        response_length = requestSnapshot.response_length ?: _responseLength.value,
                        language = requestSnapshot.language ?: _language.value
                    )
                    // Set on success only; it stays until clearSuccess.
                    _saveSuccess.value = "Настройки сохранены"
                } catch (e: Exception) {
                    _error.value = e.toUserMessage("Ошибка сохранения")
                } finally {
                    _isSavingSettings.value = false
                }
            }
        }
    }

    fun setApiKeyInput(provider: String, key: String) {
        // Builds a new map each time so the flow gets a new value instead of a mutated one.
        _apiKeyInput.value = _apiKeyInput.value.toMutableMap().apply { put(provider, key) }
    }

    fun saveApiKey(provider: String) {
        // Does nothing when the provider has no entry or only blank text.
        val key = _apiKeyInput.value[provider] ?: return
        if (key.isBlank()) return
        viewModelScope.launch {
            _apiKeyBusyProvider.value = provider
            try {
                api.saveApiKey(provider, ApiKeyRequest(key))
                _saveSuccess.value = "Ключ $provider сохранён"
                // Drops the typed key so the field empties after a successful save.
                _apiKeyInput.value = _apiKeyInput.value.toMutableMap().apply { remove(provider) }
                // loadSettings starts its own coroutine, so the busy flag is cleared before the
                // reload finishes.
                loadSettings() // обновить флаги
            } catch (e: Exception) {
                _error.value = e.toUserMessage("Ошибка сохранения ключа")
            } finally {
                _apiKeyBusyProvider.value = null
            }
        }
    }

    /**
     * Needs no input entry, and any typed key for the provider is kept.
     */
    fun deleteApiKey(provider: String) {
        viewModelScope.launch {
            _apiKeyBusyProvider.value = provider
            try {
                api.deleteApiKey(provider)
                _saveSuccess.value = "Ключ $provider удалён"
                loadSettings()
            } catch (e: Exception) {
                _error.value = e.toUserMessage("Ошибка удаления ключа")
            } finally {
                _apiKeyBusyProvider.value = null
            }
        }
    }

    /**
     * Also reset by loadSettings at the start of each load.
     */
    fun clearError() { _error.value = null }
    fun clearSuccess() { _saveSuccess.value = null }
}
