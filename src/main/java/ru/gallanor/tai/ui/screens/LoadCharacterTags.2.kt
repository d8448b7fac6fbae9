package ru.gallanor.tai.ui.screens

import ru.gallanor.tai.data.api.CharacterTagsResponse
import ru.gallanor.tai.data.api.TaiApi

/**
 * Suspends until the tag list arrives; any failure reaches the caller.
 */
suspend fun loadCharacterTags(api: TaiApi): CharacterTagsResponse {
	return api.getCharacterTags()
}
