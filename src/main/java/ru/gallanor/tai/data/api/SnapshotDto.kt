/*
 * Holds one snapshot's id, plus its title, description and creation time, any of which may be
 * null.
 */
package ru.gallanor.tai.data.api

data class SnapshotDto(
    val snapshot_id: String,
    val title: String?,
    val description: String?,
    val created_at: String?,
)
