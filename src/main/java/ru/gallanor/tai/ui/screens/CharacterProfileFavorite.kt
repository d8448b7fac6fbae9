/*
 * Flips a character's favorite status on the server, then updates the view model's local state and
 * refetches the detail. Busy and error flags are exposed to the caller.
 */
package ru.gallanor.tai.ui.screens

import androidx.compose.runtime.MutableState
import ru.gallanor.tai.data.api.CharacterDetailDto
import ru.gallanor.tai.data.api.RetrofitClient
import ru.gallanor.tai.ui.viewmodels.ChatViewModel
import ru.gallanor.tai.util.toUserMessage

suspend fun toggleCharacterFavorite(
    detail: CharacterDetailDto,
    viewModel: ChatViewModel,
    favoriteBusy: MutableState<Boolean>,
    favoriteError: MutableState<String?>,
) {
    favoriteBusy.value = true
    favoriteError.value = null
    // The direction comes from the detail snapshot: true removes the favorite, false adds it.
    val shouldRemove = detail.is_favorite
    try {
        try {
            if (shouldRemove) {
                RetrofitClient.api.removeFavorite(detail.id)
            } else {
                RetrofitClient.api.addFavorite(detail.id)
            }
            // Both view-model updates run only if the server call returned without throwing.
            viewModel.setCharacterFavoriteState(detail.id, !shouldRemove)
            viewModel.refreshCharacterDetail(detail.id)
        } catch (e: Exception) {
            favoriteError.value = e.toUserMessage("Не удалось изменить избранное")
        }
    } finally {
        favoriteBusy.value = false
    }
}
