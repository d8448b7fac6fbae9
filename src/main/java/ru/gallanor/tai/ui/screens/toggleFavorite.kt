/*
 * Flips a character's favorite status on the server, removing or adding according to the current
 * flag, then updates the view model and asks it to reload the detail; favoriteBusy spans the call
 * and favoriteError gets any failure message.
 */
package ru.gallanor.tai.ui.screens

import androidx.compose.runtime.MutableState
import ru.gallanor.tai.data.api.CharacterDetailDto
import ru.gallanor.tai.data.api.RetrofitClient
import ru.gallanor.tai.ui.viewmodels.ChatViewModel
import ru.gallanor.tai.util.toUserMessage

suspend fun toggleFavorite(
    detail: CharacterDetailDto,
    viewModel: ChatViewModel,
    favoriteBusy: MutableState<Boolean>,
    favoriteError: MutableState<String?>
) {
    favoriteBusy.value = true
    favoriteError.value = null

    try {
        val nextIsFavorite = !detail.is_favorite
        if (detail.is_favorite) {
            RetrofitClient.api.removeFavorite(detail.id)
        } else {
            RetrofitClient.api.addFavorite(detail.id)
        }
        // Reached only when the server call did not throw, so a failed request skips the local
        // update.
        viewModel.setCharacterFavoriteState(detail.id, nextIsFavorite)
        viewModel.refreshCharacterDetail(detail.id)
    } catch (error: Exception) {
        favoriteError.value = error.toUserMessage("Не удалось изменить избранное")
    } finally {
        favoriteBusy.value = false
    }
}
