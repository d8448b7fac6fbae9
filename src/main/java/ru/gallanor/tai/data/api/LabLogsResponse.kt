/*
 * Wraps lab log lines; when none are given, logs is an empty list.
 */
package ru.gallanor.tai.data.api

data class LabLogsResponse(val logs: List<String> = emptyList())
