/*
 * Carries a month count, a comment and a revoke flag, defaulting to one month with revoke off.
 */
package ru.gallanor.tai.data.api

data class LabProRequest(val months: Int = 1, val comment: String = "Выдано через T-AI Android", val revoke: Boolean = false)
