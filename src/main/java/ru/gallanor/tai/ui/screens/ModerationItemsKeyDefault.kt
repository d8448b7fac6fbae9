package ru.gallanor.tai.ui.screens

import ru.gallanor.tai.data.api.LabModerationItem

internal object ModerationItemsKeyDefault : (LabModerationItem) -> kotlin.Nothing? {
    /**
     * Returns null for every moderation card, so no card gets a key.
     */
    override fun invoke(card: LabModerationItem): kotlin.Nothing? = null
}
