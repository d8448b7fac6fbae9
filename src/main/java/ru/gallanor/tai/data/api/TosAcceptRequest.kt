package ru.gallanor.tai.data.api

/**
 * The terms version from bootstrap that the user accepts.
 */
data class TosAcceptRequest(val version: String)
