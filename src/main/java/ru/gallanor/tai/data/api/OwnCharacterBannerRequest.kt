/*
 * Carries banner content as a single base64-encoded string field.
 */
package ru.gallanor.tai.data.api

data class OwnCharacterBannerRequest(val content_base64: String)
