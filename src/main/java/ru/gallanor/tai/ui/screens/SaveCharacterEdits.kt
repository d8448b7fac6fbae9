/*
 * Sends an owned character's edited name, prompt, greeting and tag ids to the API, then applies
 * any banner change in a second call. An exception from the first call skips the banner step.
 */
package ru.gallanor.tai.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import ru.gallanor.tai.data.api.OwnCharacterUpdateRequest
import ru.gallanor.tai.data.api.TaiApi

suspend fun saveCharacterEdits(
	api: TaiApi,
	character: EditableOwnCharacter,
	context: Context,
	name: MutableState<String>,
	prompt: MutableState<String>,
	greeting: MutableState<String>,
	selectedTagIds: MutableState<List<Int>>,
	selectedBannerUri: MutableState<String?>,
	removeBanner: MutableState<Boolean>,
) {
	api.updateOwnCharacter(
		charId = character.id,
		request = OwnCharacterUpdateRequest(
			name = name.value.trim(),
			prompt = prompt.value.trim(),
			start_message = greeting.value.trim(),
			tag_ids = selectedTagIds.value,
		),
	)
	// A picked banner takes priority over the remove flag, and a delete is sent only when the
	// character currently has a banner.
	val pickedBannerUri = selectedBannerUri.value
	if (pickedBannerUri != null) {
		val bannerBase64 = readBannerBase64(context, Uri.parse(pickedBannerUri))
		updateOwnCharacterBanner(api, character.id, bannerBase64)
	} else if (removeBanner.value && character.bannerId != null) {
		api.deleteOwnCharacterBanner(character.id)
	}
}
