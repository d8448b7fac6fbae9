/*
 * Handles back navigation in the character-creation flow. GoBackAction wraps goBack as a
 * no-argument function that holds the screen's Compose state, so it can be passed wherever a plain
 * callback is expected. goBack does one of two things. It hands off to requestClose, or it moves
 * back one page, clearing the errors and keeping the draft's step in step with currentStep.
 */
package ru.gallanor.tai.ui.screens

import ru.gallanor.tai.data.local.CharacterCreationDraft

internal class GoBackAction(
    private val onFinished: (Boolean) -> Unit,
    private val busy: androidx.compose.runtime.MutableState<Boolean>,
    private val currentStep: androidx.compose.runtime.MutableIntState,
    private val fieldErrors: androidx.compose.runtime.snapshots.SnapshotStateMap<String, String>,
    private val pageError: androidx.compose.runtime.MutableState<String?>,
    private val draft: androidx.compose.runtime.MutableState<CharacterCreationDraft>,
    private val createdCharacterId: androidx.compose.runtime.MutableState<String?>,
    private val showExitDialog: androidx.compose.runtime.MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        goBack(
            onFinished = onFinished,
            busy = busy,
            currentStep = currentStep,
            fieldErrors = fieldErrors,
            pageError = pageError,
            draft = draft,
            createdCharacterId = createdCharacterId,
            showExitDialog = showExitDialog,
        )
    }
}

/**
 * The creation flow's back: nothing while saving; a step goes back one (its errors cleared, the draft
 * kept at that step); from the first page, or once the character is created, it closes as requestClose.
 */
internal fun goBack(
    onFinished: (Boolean) -> Unit,
    busy: androidx.compose.runtime.MutableState<Boolean>,
    currentStep: androidx.compose.runtime.MutableIntState,
    fieldErrors: androidx.compose.runtime.snapshots.SnapshotStateMap<String, String>,
    pageError: androidx.compose.runtime.MutableState<String?>,
    draft: androidx.compose.runtime.MutableState<CharacterCreationDraft>,
    createdCharacterId: androidx.compose.runtime.MutableState<String?>,
    showExitDialog: androidx.compose.runtime.MutableState<Boolean>,
) {
    // A back press during a save does nothing, so the step, errors and draft stay as they were.
    if (busy.value) return
    // Example: on step 0 with no created character, requestClose decides between the exit dialog
    // and closing. Once a character id exists, the flow finishes on any step.
    if (createdCharacterId.value != null || currentStep.intValue == 0) {
        requestClose(onFinished, busy, createdCharacterId, draft, showExitDialog)
        return
    }
    fieldErrors.clear()
    pageError.value = null
    currentStep.intValue -= 1
    // The draft's step is written after the decrement, for example from 2 to 1, so it matches
    // currentStep.
    draft.value = draft.value.copy(step = currentStep.intValue)
}
