/*
 * Wraps a proposed tag name and description in a CharacterTagSuggestionRequest and returns the
 * result of the API's suggestCharacterTag call unchanged.
 */
package ru.gallanor.tai.ui.screens

import ru.gallanor.tai.data.api.CharacterTagSuggestionRequest
import ru.gallanor.tai.data.api.CharacterTagSuggestionResponse
import ru.gallanor.tai.data.api.TaiApi

suspend fun requestCharacterTagSuggestion(
	api: TaiApi,
	suggestedName: String,
	description: String,
): CharacterTagSuggestionResponse {
	return api.suggestCharacterTag(
		CharacterTagSuggestionRequest(
			name = suggestedName,
			description = description,
		)
	)
}
