/*
 * Holds the title and text of a stat entry, and openWallet defaults to false.
 */
package ru.gallanor.tai.ui.screens

internal data class StatInfo(
    val title: String,
    val text: String,
    val openWallet: Boolean = false,
)
