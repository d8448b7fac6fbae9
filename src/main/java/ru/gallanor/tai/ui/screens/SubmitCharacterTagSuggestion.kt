/*
 * Submits a tag suggestion on the IO dispatcher and shows the outcome as a user-facing message in
 * tagMessage.
 */
package ru.gallanor.tai.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.gallanor.tai.data.api.TaiApi
import ru.gallanor.tai.util.toUserMessage

suspend fun submitCharacterTagSuggestion(
	tagMessage: MutableState<String?>,
	api: TaiApi,
	suggestedName: String,
	description: String,
) {
	// Clearing the message first hides any earlier result while the request runs.
	tagMessage.value = null
	// runCatching routes any exception from the request to the failure branch instead of letting
	// it propagate.
	runCatching {
		withContext(Dispatchers.IO) {
			requestCharacterTagSuggestion(api, suggestedName, description)
		}
	}.onSuccess { response ->
		tagMessage.value = if (response.already_exists) "Такая категория уже существует" else "Категория отправлена на модерацию"
	}.onFailure {
		tagMessage.value = it.toUserMessage("Не удалось отправить категорию")
	}
}
