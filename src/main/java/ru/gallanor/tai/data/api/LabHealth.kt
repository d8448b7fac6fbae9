/*
 * Lab health snapshot where database and redis default to null and system defaults to a
 * LabSystemMetrics().
 */
package ru.gallanor.tai.data.api

data class LabHealth(
    val database: String? = null,
    val redis: String? = null,
    val system: LabSystemMetrics = LabSystemMetrics()
)
