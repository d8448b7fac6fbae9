package ru.gallanor.tai.data.api

/**
 * The reason stored with an admin's ban.
 */
data class LabBanRequest(val reason: String)
