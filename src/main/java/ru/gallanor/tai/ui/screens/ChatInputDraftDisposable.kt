/*
 * Saves the chat input's text to ChatDraftStore as a draft, keyed by character id and draft owner,
 * when the Compose effect returning this result is disposed.
 */
package ru.gallanor.tai.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import ru.gallanor.tai.data.local.ChatDraftStore

internal class ChatInputDraftDisposable(
    private val characterId: String,
    private val draftOwner: Long,
    private val inputText: MutableState<TextFieldValue>,
) : DisposableEffectResult {
    override fun dispose() {
       // The state is read at dispose time, so the latest typed text is saved rather than the text
       // present when this object was created.
       ChatDraftStore.save(characterId, inputText.value.text, draftOwner)
    }
}
