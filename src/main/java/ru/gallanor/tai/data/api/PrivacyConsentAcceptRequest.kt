package ru.gallanor.tai.data.api

/**
 * The privacy consent version from bootstrap that the user agrees to.
 */
data class PrivacyConsentAcceptRequest(val version: String)
