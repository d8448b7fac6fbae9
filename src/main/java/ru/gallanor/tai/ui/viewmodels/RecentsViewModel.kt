/*
 * Fetches the recent characters from the API and exposes them as a StateFlow of ViewState. The
 * state starts as Loading and nothing is fetched until loadRecents runs. userId only gates the
 * request and is not sent with it.
 */
package ru.gallanor.tai.ui.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import ru.gallanor.tai.data.api.RecentCharacterDto
import ru.gallanor.tai.data.api.RetrofitClient
import ru.gallanor.tai.util.toUserMessage

class RecentsViewModel : ViewModel() {
    private val api = RetrofitClient.api

    private val _recentsState = MutableStateFlow<ViewState<List<RecentCharacterUi>>>(ViewState.Loading)
    val recentsState: StateFlow<ViewState<List<RecentCharacterUi>>> = _recentsState.asStateFlow()

    fun loadRecents(userId: Long) {
        // Zero or a negative id means no signed-in user, so the Error is set without a request.
        if (userId <= 0L) {
            _recentsState.value = ViewState.Error("Пользователь не авторизован")
            return
        }

        viewModelScope.launch {
            _recentsState.value = ViewState.Loading
            try {
                val response = api.getRecentCharacters()
                val items = response.characters.map { it.toUiModel() }
                _recentsState.value = ViewState.Success(items)
            } catch (error: Exception) {
                _recentsState.value = ViewState.Error(
                    error.toUserMessage("Не удалось загрузить чаты")
                )
            }
        }
    }

    private fun RecentCharacterDto.toUiModel(): RecentCharacterUi {
        // The description is trimmed but the name is not, so " Bob " keeps its spaces.
        val cleanDescription = description.trim().ifBlank { "Персонаж из ваших чатов" }
        // Only the first category is read, so null, [] and ["", "Drama"] all give the fallback.
        val category = category_names?.firstOrNull().orEmpty().ifBlank { "Неотсортированные" }
        return RecentCharacterUi(
            id = id,
            name = name.ifBlank { "Без имени" },
            description = cleanDescription,
            bannerId = banner_id,
            category = category
        )
    }
}
