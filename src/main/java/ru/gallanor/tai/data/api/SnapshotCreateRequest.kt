/*
 * Carries an optional snapshot title in a create request; title is null unless set.
 */
package ru.gallanor.tai.data.api

data class SnapshotCreateRequest(
    val title: String? = null,
)
