/*
 * Fetches the user's own characters off the main thread, picks the one whose id matches detail,
 * and stores its editable form in editingCharacter; editBusy is set for the whole call and
 * editError receives any failure.
 */
package ru.gallanor.tai.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.gallanor.tai.data.api.CharacterDetailDto
import ru.gallanor.tai.data.api.RetrofitClient
import ru.gallanor.tai.util.toUserMessage

suspend fun openEditor(
    editBusy: MutableState<Boolean>,
    editError: MutableState<String?>,
    detail: CharacterDetailDto,
    editingCharacter: MutableState<EditableOwnCharacter?>
) {
    editBusy.value = true
    editError.value = null

    try {
        val editableCharacter = withContext(Dispatchers.IO) {
            RetrofitClient.api.getOwnCharactersDto().characters.firstOrNull { it.id == detail.id }
        } ?: error("Персонаж больше недоступен для редактирования")
        editingCharacter.value = editableCharacter.toEditableOwnCharacter()
    } catch (error: Exception) {
        editError.value = error.toUserMessage("Не удалось открыть редактор")
    } finally {
        editBusy.value = false
    }
}
