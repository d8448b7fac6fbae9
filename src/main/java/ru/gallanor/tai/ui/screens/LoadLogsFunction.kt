/*
 * Wraps loadLogs as a no-argument function object returning Unit.
 */
package ru.gallanor.tai.ui.screens

import ru.gallanor.tai.ui.viewmodels.AdminViewModel

internal class LoadLogsFunction(
    private val viewModel: AdminViewModel,
) : () -> kotlin.Unit {
    override fun invoke() = viewModel.loadLogs()
}
