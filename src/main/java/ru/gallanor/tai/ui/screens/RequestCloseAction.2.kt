package ru.gallanor.tai.ui.screens

import androidx.compose.runtime.MutableState

fun requestCloseAction(
	hasChanges: Boolean,
	onFinished: (Boolean) -> Unit,
	busy: MutableState<Boolean>,
	showExitDialog: MutableState<Boolean>,
): () -> Unit {
	// hasChanges is frozen when this lambda is built, so rebuild it when it changes.
	return {
		requestClose(
			hasChanges = hasChanges,
			onFinished = onFinished,
			busy = busy,
			showExitDialog = showExitDialog,
		)
	}
}
