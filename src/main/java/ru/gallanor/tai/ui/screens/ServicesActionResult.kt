/*
 * Runs the given suspending action and returns its result unchanged.
 */
package ru.gallanor.tai.ui.screens

internal suspend fun executeActionResult(action: suspend () -> Any?): Any? = action()
