/*
 * Sends a tag suggestion on the IO dispatcher and turns the outcome into a user-facing message in
 * tagMessage.
 */
package ru.gallanor.tai.ui.screens

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.gallanor.tai.data.api.TaiApi
import ru.gallanor.tai.util.toUserMessage

suspend fun submitCharacterTag(
    tagMessage: androidx.compose.runtime.MutableState<String?>,
    api: TaiApi,
    name: String,
    description: String,
) {
    // Clearing first means an earlier result isn't shown while this request runs.
    tagMessage.value = null
    // Any thrown failure goes to onFailure, where toUserMessage builds the text and falls back to
    // a fixed message.
    runCatching {
        withContext(Dispatchers.IO) {
            suggestCharacterTag(
                api = api,
                name = name,
                description = description,
            )
        }
    }.fold(
        onSuccess = { response ->
            tagMessage.value =
                if (response.already_exists) "Такая категория уже существует" else "Категория отправлена на модерацию"
        },
        onFailure = { throwable ->
            tagMessage.value = throwable.toUserMessage("Не удалось отправить категорию")
        },
    )
}
