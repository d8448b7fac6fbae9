/*
 * Turns an item-based key function into an index-based one by reading the item from the captured
 * list.
 */
package ru.gallanor.tai.ui.screens

internal class OwnCharactersKeyWrapper(
    private val key: Function1<OwnCharacterItem, Any>,
    private val items: List<OwnCharacterItem>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
