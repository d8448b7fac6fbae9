/*
 * Wraps a status and snapshot list; if omitted, can_create is true, count is 0 and limit is 1.
 */
package ru.gallanor.tai.data.api

data class SnapshotsResponse(
    val status: String,
    val snapshots: List<SnapshotDto>,
    val can_create: Boolean = true,
    val count: Int = 0,
    val limit: Int = 1,
)
