/*
 * Wraps the view model's dismissActionError call as a reusable no-argument function object.
 */
package ru.gallanor.tai.ui.screens

import ru.gallanor.tai.ui.viewmodels.PersonasViewModel

internal class DismissActionErrorAction(private val viewModel: PersonasViewModel) : () -> Unit {
    override fun invoke() = viewModel.dismissActionError()
}
