/*
 * Looks up the caller's own characters off the main thread and publishes the one matching the
 * detail's id as the editable character. Busy and error state go through holders shared with the
 * caller.
 */
package ru.gallanor.tai.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.gallanor.tai.data.api.CharacterDetailDto
import ru.gallanor.tai.data.api.RetrofitClient
import ru.gallanor.tai.util.toUserMessage

suspend fun openCharacterEditor(
    detail: CharacterDetailDto,
    editBusy: MutableState<Boolean>,
    editError: MutableState<String?>,
    editingCharacter: MutableState<EditableOwnCharacter?>,
) {
    editBusy.value = true
    editError.value = null
    try {
        val ownCharacter = withContext(Dispatchers.IO) {
            // A missing id yields null here rather than throwing.
            RetrofitClient.api.getOwnCharactersDto().characters.firstOrNull { it.id == detail.id }
        }
        if (ownCharacter == null) {
            // This throws IllegalStateException, so the catch below reports a vanished character
            // the same way as a failed request.
            error("Персонаж больше недоступен для редактирования")
        }
        editingCharacter.value = ownCharacter.toEditableOwnCharacter()
    } catch (e: Exception) {
        editError.value = e.toUserMessage("Не удалось открыть редактор")
    } finally {
        // Busy is cleared on every exit path.
        editBusy.value = false
    }
}
