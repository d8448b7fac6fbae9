/*
 * Content type function for any item or null that always returns null, ignoring its argument.
 */
package ru.gallanor.tai.ui.screens

internal object CharactersListNullContentType : (Any?) -> Any? {

    override fun invoke(item: Any?): Any? = null
}
