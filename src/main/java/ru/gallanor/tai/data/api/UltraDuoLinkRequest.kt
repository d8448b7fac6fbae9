package ru.gallanor.tai.data.api

/**
 * The T-ID or username of the participant an ULTRA owner links.
 */
data class UltraDuoLinkRequest(val identifier: String)
