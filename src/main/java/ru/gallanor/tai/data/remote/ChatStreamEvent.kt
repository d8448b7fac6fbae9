/*
 * Events passed to the send callback: a text fragment, or a reset.
 */
package ru.gallanor.tai.data.remote

sealed interface ChatStreamEvent {
    data class Delta(val text: String) : ChatStreamEvent
    object Reset : ChatStreamEvent
}
