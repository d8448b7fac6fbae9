/*
 * Callable action that closes the message selection and publishes the given metadata into
 * debugMetadataState.
 */
package ru.gallanor.tai.ui.screens

import androidx.compose.runtime.MutableState

import ru.gallanor.tai.data.api.ChatDebugMetadataDto

class ShowDebugMetadataAction(
    private val metadata: ChatDebugMetadataDto,
    private val selectedMessageKeyState: MutableState<String?>,
    private val debugMetadataState: MutableState<ChatDebugMetadataDto?>
) : () -> Unit {
    /**
     * Invoke delegates, so an instance can be passed wherever a () -> Unit is expected.
     */
    override fun invoke() {
        showDebugMetadata()
    }

    fun showDebugMetadata() {
        selectedMessageKeyState.value = null
        debugMetadataState.value = metadata
    }
}
