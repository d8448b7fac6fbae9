/*
 * Carries the note text under the note_content field.
 */
package ru.gallanor.tai.data.api

data class NoteRequest(
    val note_content: String
)
