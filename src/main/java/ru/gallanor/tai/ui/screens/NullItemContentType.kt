/*
 * A content-type function that gives every item the same null type.
 */
package ru.gallanor.tai.ui.screens

internal object NullItemContentType : ((Any?) -> Any?) {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
