/*
 * Adapts a callback as a flow collector that passes each emitted character id to it.
 */
package ru.gallanor.tai.ui.screens

import kotlinx.coroutines.flow.FlowCollector

internal class CharacterClickCollector(
    private val onCharacterClick: (String) -> Unit
) : FlowCollector<String> {
    override suspend fun emit(value: String) = onCharacterClick(value)
}
