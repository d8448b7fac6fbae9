/*
 * Binds the publish callback to one item; invoking passes its id, then its name.
 */
package ru.gallanor.tai.ui.screens

internal class OwnCharacterPublishAction(
    private val onPublish: Function2<String, String, Unit>,
    private val item: OwnCharacterItem
) : Function0<Unit> {
    override fun invoke() = onPublish(item.id, item.name)
}
