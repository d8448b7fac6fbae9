/*
 * Wraps an (index, item) key function as a per-index key callback, reading the item from items.
 */
package ru.gallanor.tai.ui.screens

internal class CharactersGridKey(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {

    override fun invoke(index: Int): Any {
        val item = items[index]
        return key(index, item)
    }
}
