/*
 * Holds the result of automated moderation checks, with defaults meaning passed and no blocked
 * phrases.
 */
package ru.gallanor.tai.data.api

data class LabModerationChecks(val passed: Boolean = true, val blocked_phrases: List<String> = emptyList())
