/*
 * Turns an item-based key function into an index-based one for the grid by looking the item up in
 * the captured list.
 */
package ru.gallanor.tai.ui.screens

internal class OwnCharactersGridKeyWrapper(
    private val key: Function1<OwnCharacterItem, Any>,
    private val items: List<OwnCharacterItem>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
