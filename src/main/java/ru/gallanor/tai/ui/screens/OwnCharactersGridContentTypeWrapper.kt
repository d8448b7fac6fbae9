/*
 * Turns an item-based content-type function into the index-based form a grid uses, reading the
 * item from the captured list.
 */
package ru.gallanor.tai.ui.screens

internal class OwnCharactersGridContentTypeWrapper(
    private val contentType: Function1<OwnCharacterItem, Any?>,
    private val items: List<OwnCharacterItem>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
