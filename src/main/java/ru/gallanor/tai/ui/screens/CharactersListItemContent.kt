/*
 * Draws one category row as a full-width elevated card in the surface-container colour, with
 * CategoryCardContent inside. The lazy list calls invoke with an index, and the row reads that
 * category. It marks the row selected when the category id equals selectedCategoryId. A click goes
 * to a remembered CategoryClickAction built over the category, the view model and both mutable
 * states.
 */
package ru.gallanor.tai.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import ru.gallanor.tai.data.api.CategoryDto
import ru.gallanor.tai.ui.viewmodels.CharactersViewModel

internal class CharactersListItemContent(
    private val items: List<CategoryDto>,
    private val viewModel: CharactersViewModel,
    private val isCategoriesMode: MutableState<Boolean>,
    private val selectedCategoryId: MutableState<Int?>,
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(
        self: LazyItemScope,
        index: Int,
    ) {
        val category = items[index]
        val selected = selectedCategoryId.value == category.id
        ElevatedCard(
            onClick = remember(category, viewModel, isCategoriesMode) {
                CategoryClickAction(category, viewModel, selectedCategoryId, isCategoriesMode)
            },
            modifier = Modifier.fillMaxWidth(),
            colors =
                CardDefaults.elevatedCardColors(
                    containerColor = MaterialTheme.colorScheme.surfaceContainer,
                ),
        ) {
            CategoryCardContent(category = category, selected = selected)
        }
    }
}
