/*
 * Resolves a list index to the Long key of the item at that index.
 */
package ru.gallanor.tai.ui.screens

import ru.gallanor.tai.data.api.LabUserDto

internal class UsersItemKey(
    private val key: (LabUserDto) -> Long,
    private val items: List<LabUserDto>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
