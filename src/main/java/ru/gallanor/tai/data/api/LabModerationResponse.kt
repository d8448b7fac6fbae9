/*
 * Wraps a list of moderation items, which is empty when none are given.
 */
package ru.gallanor.tai.data.api

data class LabModerationResponse(val items: List<LabModerationItem> = emptyList())
