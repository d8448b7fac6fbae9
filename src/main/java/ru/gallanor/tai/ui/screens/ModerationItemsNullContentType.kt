package ru.gallanor.tai.ui.screens

import ru.gallanor.tai.data.api.LabModerationItem

internal object ModerationItemsNullContentType : (LabModerationItem) -> kotlin.Nothing? {
    /**
     * Returns null for every moderation card, so every card shares one content type.
     */
    override fun invoke(card: LabModerationItem): kotlin.Nothing? = null
}
