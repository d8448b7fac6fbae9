/*
 * Turns an item-based content-type function into an index-based one by reading the item from the
 * captured list.
 */
package ru.gallanor.tai.ui.screens

internal class OwnCharactersContentTypeWrapper(
    private val contentType: Function1<OwnCharacterItem, Any?>,
    private val items: List<OwnCharacterItem>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
