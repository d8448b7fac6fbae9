/*
 * Builds the request that creates the user's own character from the creation draft and state,
 * sends it through the API, and returns the API call's result.
 */
package ru.gallanor.tai.ui.screens

import ru.gallanor.tai.data.api.OwnCharacterCreateRequest
import ru.gallanor.tai.data.api.TaiApi
import ru.gallanor.tai.data.local.CharacterCreationDraft

/**
 * Name, prompt and start message are trimmed; the idempotency key and selected tag ids go out
 * exactly as held in state.
 */
suspend fun createOwnCharacter(
    api: TaiApi,
    createOperationKey: androidx.compose.runtime.MutableState<String>,
    draft: androidx.compose.runtime.MutableState<CharacterCreationDraft>,
    selectedTagIds: androidx.compose.runtime.MutableState<List<Int>>,
) = api.createOwnCharacter(
    OwnCharacterCreateRequest(
        idempotency_key = createOperationKey.value,
        name = draft.value.name.trim(),
        prompt = draft.value.prompt.trim(),
        start_message = draft.value.startMessage.trim(),
        tag_ids = selectedTagIds.value,
    ),
)
