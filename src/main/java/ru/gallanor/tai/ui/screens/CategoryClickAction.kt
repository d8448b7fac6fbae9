/*
 * Handles a category tap by storing the id in shared Compose state, applying it as the view
 * model's filter, and then turning category mode off.
 */
package ru.gallanor.tai.ui.screens

import androidx.compose.runtime.MutableState
import ru.gallanor.tai.data.api.CategoryDto
import ru.gallanor.tai.ui.viewmodels.CharactersViewModel

internal class CategoryClickAction(
    private val category: CategoryDto,
    private val viewModel: CharactersViewModel,
    private val selectedCategoryId: MutableState<Int?>,
    private val isCategoriesMode: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        selectedCategoryId.value = category.id
        viewModel.setCategoryFilter(category.id)
        isCategoriesMode.value = false
    }
}
