package ru.gallanor.tai.ui.screens

import androidx.compose.runtime.MutableState

/**
 * isSelected is captured when the callback is built. A new instance is needed once the selection
 * changes, or the next tap acts on the stale state.
 */
internal class ToggleMessageSelection(
    private val isSelected: Boolean,
    private val msgKey: String,
    private val selectedMessageKey: MutableState<String?>
) : () -> Unit {

    override fun invoke() {
        selectMessage()
    }

    // Повторное нажатие на выбранное сообщение снимает выбор
    private fun selectMessage() {
        selectedMessageKey.value = if (isSelected) null else msgKey
    }
}
