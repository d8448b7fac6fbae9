/*
 * Wraps name and description, unchanged, in a tag suggestion request and sends it through the API.
 */
package ru.gallanor.tai.ui.screens

import ru.gallanor.tai.data.api.CharacterTagSuggestionRequest
import ru.gallanor.tai.data.api.TaiApi

suspend fun suggestCharacterTag(
    api: TaiApi,
    name: String,
    description: String,
) = api.suggestCharacterTag(
    CharacterTagSuggestionRequest(
        name = name,
        description = description,
    ),
)
