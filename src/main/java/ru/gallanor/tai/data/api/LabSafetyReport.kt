/*
 * Report record with character id and category, plus optional comment and creation time.
 */
package ru.gallanor.tai.data.api

data class LabSafetyReport(
    val id: Long,
    val character_id: String,
    val category: String,
    val comment: String? = null,
    val created_at: String? = null
)
