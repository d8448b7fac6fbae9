/*
 * Maps an index to the content type of the category at that index in items, using the given
 * function.
 */
package ru.gallanor.tai.ui.screens

import ru.gallanor.tai.data.api.CategoryDto

internal class CharactersListContentType(
    private val contentType: (CategoryDto) -> Any?,
    private val items: List<CategoryDto>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? = contentType(items[index])
}
