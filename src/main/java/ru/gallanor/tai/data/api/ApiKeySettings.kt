/*
 * Pairs two API key strings, one each for Gemini and OpenRouter.
 */
package ru.gallanor.tai.data.api

data class ApiKeySettings(val gemini: String, val openrouter: String)
