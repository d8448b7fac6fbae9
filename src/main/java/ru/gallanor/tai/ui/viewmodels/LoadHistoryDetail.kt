package ru.gallanor.tai.ui.viewmodels

import ru.gallanor.tai.data.api.CharacterDetailDto

/**
 * Any failure yields null, so callers cannot see why loading failed.
 */
internal suspend fun ChatViewModel.loadHistoryDetail(charId: String): CharacterDetailDto? {
    return try {
        api.getCharacterDetail(charId)
    } catch (e: Exception) {
        null
    }
}
