/*
 * Builds a no-argument callback that forwards every captured validation flag, state holder and API
 * dependency to saveCharacter when it is invoked.
 */
package ru.gallanor.tai.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.gallanor.tai.data.api.TaiApi

/**
 * valid and hasChanges are plain Booleans that are fixed when saveAction runs, so a fresh callback
 * is needed when they change. The MutableState holders are passed as objects, so later edits stay
 * visible.
 */
fun saveAction(
	valid: Boolean,
	hasChanges: Boolean,
	scope: CoroutineScope,
	busy: MutableState<Boolean>,
	onFinished: (Boolean) -> Unit,
	error: MutableState<String>,
	api: TaiApi,
	character: EditableOwnCharacter,
	context: Context,
	name: MutableState<String>,
	prompt: MutableState<String>,
	greeting: MutableState<String>,
	selectedTagIds: MutableState<List<Int>>,
	selectedBannerUri: MutableState<String?>,
	removeBanner: MutableState<Boolean>,
): () -> Unit {
	return {
		saveCharacter(
			valid = valid,
			hasChanges = hasChanges,
			scope = scope,
			busy = busy,
			onFinished = onFinished,
			error = error,
			api = api,
			character = character,
			context = context,
			name = name,
			prompt = prompt,
			greeting = greeting,
			selectedTagIds = selectedTagIds,
			selectedBannerUri = selectedBannerUri,
			removeBanner = removeBanner,
		)
	}
}
