/*
 * Holds before and after text for one field, and either side may be null.
 */
package ru.gallanor.tai.data.api

data class LabModerationDiff(val before: String? = null, val after: String? = null)
