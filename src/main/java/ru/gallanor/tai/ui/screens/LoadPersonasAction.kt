/*
 * Wraps viewModel.loadPersonas as a no-argument function object that can be passed wherever a
 * callback is expected.
 */
package ru.gallanor.tai.ui.screens

import ru.gallanor.tai.ui.viewmodels.PersonasViewModel

internal class LoadPersonasAction(private val viewModel: PersonasViewModel) : () -> Unit {
    override fun invoke() = viewModel.loadPersonas()
}
