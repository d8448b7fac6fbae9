/*
 * Summarises lab health, incident counts and maintenance state, defaulting to zero counts with
 * maintenance off.
 */
package ru.gallanor.tai.data.api

data class LabOperationsOverview(
    val updated_at: String? = null,
    val health: LabHealth = LabHealth(),
    val open_incident_count: Int = 0,
    val critical_incident_count: Int = 0,
    val maintenance_enabled: Boolean = false,
)
