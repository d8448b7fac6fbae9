/*
 * Immutable record pairing a provider id and display label with its keyUrl.
 */
package ru.gallanor.tai.ui.screens

internal data class ApiKeyProvider(
    val id: String,
    val label: String,
    val keyUrl: String
)
