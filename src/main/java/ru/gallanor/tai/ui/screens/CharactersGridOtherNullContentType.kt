/*
 * Content type callback that always returns null; reading items[index] first still throws when out
 * of range.
 */
package ru.gallanor.tai.ui.screens

private class CharactersGridOtherNullContentType(
    private val items: List<Any>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? = items[index].let { null }
}
