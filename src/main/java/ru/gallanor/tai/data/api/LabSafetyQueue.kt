/*
 * Groups reports and appeals together; each list defaults to empty when omitted.
 */
package ru.gallanor.tai.data.api

data class LabSafetyQueue(
    val reports: List<LabSafetyReport> = emptyList(),
    val appeals: List<LabSafetyAppeal> = emptyList()
)
