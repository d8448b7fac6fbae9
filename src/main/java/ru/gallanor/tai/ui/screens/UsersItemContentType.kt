/*
 * Resolves a list index to the content type of the item at that index.
 */
package ru.gallanor.tai.ui.screens

import ru.gallanor.tai.data.api.LabUserDto

internal class UsersItemContentType(
    private val contentType: (LabUserDto) -> Any?,
    private val items: List<LabUserDto>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
