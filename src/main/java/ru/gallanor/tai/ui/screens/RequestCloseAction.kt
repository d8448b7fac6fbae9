package ru.gallanor.tai.ui.screens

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
