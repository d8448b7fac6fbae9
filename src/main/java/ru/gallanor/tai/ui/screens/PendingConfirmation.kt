/*
 * Bundles a confirmation's title, text and button label with the suspending action it refers to.
 */
package ru.gallanor.tai.ui.screens

internal data class PendingConfirmation(val title: String, val text: String, val confirmLabel: String, val action: suspend () -> Any?)
