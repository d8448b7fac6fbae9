/*
 * Carries a single API key string as the body of a request.
 */
package ru.gallanor.tai.data.api

data class ApiKeyRequest(val api_key: String)
