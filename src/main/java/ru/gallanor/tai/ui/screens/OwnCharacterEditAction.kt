/*
 * Binds an edit callback to one item and hands it the item's raw map.
 */
package ru.gallanor.tai.ui.screens

internal class OwnCharacterEditAction(
    private val onEdit: Function1<Map<String, Any?>, Unit>,
    private val item: OwnCharacterItem
) : Function0<Unit> {
    override fun invoke() = onEdit(item.rawMap)
}
