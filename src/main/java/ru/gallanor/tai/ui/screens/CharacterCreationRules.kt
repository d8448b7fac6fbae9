/*
 * Validates a character-creation draft field by field: each check returns an error message, or
 * null when the value passes. errorsForStep maps a step number to the errors for that step's
 * fields, keyed by field name, so an empty map means no errors were found.
 */
package ru.gallanor.tai.ui.screens

import ru.gallanor.tai.data.local.CharacterCreationDraft

internal object CharacterCreationRules {
    fun nameError(value: String): String? {
        return when {
            value.isBlank() -> "Укажите имя персонажа"
            // Only the name is trimmed before its length check, so a 203-character value whose
            // trimmed text is 200 characters still passes.
            value.trim().length > 200 -> "Имя должно быть не длиннее 200 символов"
            else -> null
        }
    }

    fun promptError(value: String): String? {
        return when {
            value.isBlank() -> "Опишите характер и правила поведения"
            value.length > 50000 -> "Описание должно быть не длиннее 50 000 символов"
            else -> null
        }
    }

    fun greetingError(value: String): String? {
        return when {
            value.isBlank() -> "Напишите первое сообщение персонажа"
            value.length > 10000 -> "Первое сообщение должно быть не длиннее 10 000 символов"
            else -> null
        }
    }

    fun errorsForStep(step: Int, draft: CharacterCreationDraft): Map<String, String> {
        return when (step) {
            1 -> listOfNotNull(nameError(draft.name)?.let { "name" to it }).toMap()
            2 -> listOfNotNull(promptError(draft.prompt)?.let { "prompt" to it }).toMap()
            // The start message is reported under the key "greeting", not under its draft field
            // name.
            3 -> listOfNotNull(greetingError(draft.startMessage)?.let { "greeting" to it }).toMap()
            // Step 5 rechecks all three fields together; step 4 and any other number fall through
            // to the empty map.
            5 -> buildMap {
                nameError(draft.name)?.let { put("name", it) }
                promptError(draft.prompt)?.let { put("prompt", it) }
                greetingError(draft.startMessage)?.let { put("greeting", it) }
            }
            else -> emptyMap()
        }
    }
}
