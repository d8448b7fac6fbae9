/*
 * Holds an own character's editable fields and maps an OwnCharacterDto onto them one to one,
 * renaming its snake_case properties.
 */
package ru.gallanor.tai.ui.screens

import ru.gallanor.tai.data.api.OwnCharacterDto

data class EditableOwnCharacter(
    val id: String,
    val name: String,
    val prompt: String,
    val startMessage: String,
    val bannerId: String?,
    val isPublic: Boolean,
    val tagIds: List<Int> = emptyList(),
)

fun OwnCharacterDto.toEditableOwnCharacter() = EditableOwnCharacter(
    id = id,
    name = name,
    prompt = prompt,
    startMessage = start_message,
    bannerId = banner_id,
    isPublic = is_public,
    tagIds = tag_ids,
)
