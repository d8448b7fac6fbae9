package ru.gallanor.tai.data.api

/**
 * The complaint about the current P2P partner.
 */
data class P2PReportRequest(val reason: String)
