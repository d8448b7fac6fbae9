/*
 * Renders one persona row in a lazy list, wiring PersonaCard's callbacks to the view model and to
 * the editPersona and deletePersona states that the caller holds.
 */
package ru.gallanor.tai.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import ru.gallanor.tai.data.api.PersonaDto
import ru.gallanor.tai.ui.viewmodels.PersonasViewModel

@Composable
internal fun LazyItemScope.PersonaItem(items: List<PersonaDto>, index: Int, viewModel: PersonasViewModel, busyState: State<Boolean>, editPersona: MutableState<PersonaDto?>, deletePersona: MutableState<PersonaDto?>) {
    // The index must be valid for items; each callback below captures this persona.
    val persona = items[index]
    PersonaCard(
        persona = persona,
        busy = busyState.value,
        onActivate = { viewModel.activate(persona.id) },
        onDeactivate = viewModel::deactivate,
        onEdit = { editPersona.value = persona },
        onDelete = { deletePersona.value = persona }
    )
}
