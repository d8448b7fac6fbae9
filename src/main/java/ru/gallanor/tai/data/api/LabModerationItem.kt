/*
 * Describes one revision awaiting moderation, with its text fields, structured values, per-field
 * diffs and automated check results.
 */
package ru.gallanor.tai.data.api

/**
 * Diff keys name fields, each paired with its before and after text; omitted collections default
 * to empty and checks default to passed.
 */
data class LabModerationItem(
    val revision_id: Long,
    val character_id: String,
    val name: String,
    val author_name: String? = null,
    val author_id: Long? = null,
    val submitted_at: String? = null,
    val has_live_version: Boolean = false,
    val description: String? = null,
    val prompt: String? = null,
    val start_message: String? = null,
    val structured: Map<String, String> = emptyMap(),
    val diff: Map<String, LabModerationDiff> = emptyMap(),
    val automated_checks: LabModerationChecks = LabModerationChecks(),
)
