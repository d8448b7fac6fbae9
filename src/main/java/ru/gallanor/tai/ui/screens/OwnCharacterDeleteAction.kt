/*
 * Binds the delete callback to one item; invoking passes its id, then its name.
 */
package ru.gallanor.tai.ui.screens

internal class OwnCharacterDeleteAction(
    private val onDelete: Function2<String, String, Unit>,
    private val item: OwnCharacterItem
) : Function0<Unit> {
    override fun invoke() = onDelete(item.id, item.name)
}
