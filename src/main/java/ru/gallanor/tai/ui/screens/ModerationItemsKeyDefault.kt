package ru.gallanor.tai.ui.screens

private object ModerationItemsKeyDefault : (AdminModerationCardUiModel) -> kotlin.Nothing? {
    /**
     * Returns null for every moderation card, so no card gets a key.
     */
    override fun invoke(card: AdminModerationCardUiModel): kotlin.Nothing? = null
}
