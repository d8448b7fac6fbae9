package ru.gallanor.tai.ui.screens

import androidx.compose.runtime.MutableState
import ru.gallanor.tai.data.local.CharacterCreationDraft

/**
 * Holds the state objects rather than their values, so each call passes the current busy, draft
 * and dialog state.
 */
internal class RequestCloseAction(
    private val onFinished: (Boolean) -> Unit,
    private val busy: androidx.compose.runtime.MutableState<Boolean>,
    private val createdCharacterId: androidx.compose.runtime.MutableState<String?>,
    private val draft: androidx.compose.runtime.MutableState<CharacterCreationDraft>,
    private val showExitDialog: androidx.compose.runtime.MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        requestClose(
            onFinished = onFinished,
            busy = busy,
            createdCharacterId = createdCharacterId,
            draft = draft,
            showExitDialog = showExitDialog,
        )
    }
}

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

/** The editor's close: nothing while saving; unsaved changes ask first; else it closes unsaved. */
fun requestClose(
    hasChanges: Boolean,
    onFinished: (Boolean) -> Unit,
    busy: MutableState<Boolean>,
    showExitDialog: MutableState<Boolean>,
) {
    if (busy.value) return
    if (hasChanges) showExitDialog.value = true else onFinished(false)
}

/**
 * The creation flow's close: nothing while saving; a created character finishes the flow; a draft with
 * content asks first (it stays saved); an empty one closes.
 */
internal fun requestClose(
    onFinished: (Boolean) -> Unit,
    busy: MutableState<Boolean>,
    createdCharacterId: MutableState<String?>,
    draft: MutableState<CharacterCreationDraft>,
    showExitDialog: MutableState<Boolean>,
) {
    if (busy.value) return
    when {
        createdCharacterId.value != null -> onFinished(true)
        draft.value.hasContent() -> showExitDialog.value = true
        else -> onFinished(false)
    }
}
