/*
 * Nullable CPU, memory, disk and network-speed (mbps) readings, each defaulting to null when
 * absent.
 */
package ru.gallanor.tai.data.api

data class LabSystemMetrics(
    val cpu: Double? = null,
    val memory: Double? = null,
    val disk: Double? = null,
    val net_speed_mbps: Double? = null
)
