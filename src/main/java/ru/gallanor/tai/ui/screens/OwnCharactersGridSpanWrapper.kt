/*
 * Turns an item-based span function into the index-based form that a lazy grid calls.
 */
package ru.gallanor.tai.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class OwnCharactersGridSpanWrapper(
    private val span: Function2<LazyGridItemSpanScope, OwnCharacterItem, GridItemSpan>,
    private val items: List<OwnCharacterItem>,
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    /**
     * Passes the grid's span scope through unchanged, and the index must be within the captured
     * list's bounds.
     */
    override fun invoke(
        scope: LazyGridItemSpanScope,
        index: Int,
    ): GridItemSpan = span(scope, items[index])
}
