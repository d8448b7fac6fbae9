/*
 * Adapts a span function taking index and item into the grid's per-index span callback, reading
 * items[index] first.
 */
package ru.gallanor.tai.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class CharactersGridItemSpan(
    private val span: LazyGridItemSpanScope.(Int, Any) -> GridItemSpan,
    private val items: List<Any>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {

    override fun invoke(self: LazyGridItemSpanScope, index: Int): GridItemSpan = span(self, index, items[index])
}
