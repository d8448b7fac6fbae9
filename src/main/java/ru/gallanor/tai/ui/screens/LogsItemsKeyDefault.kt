package ru.gallanor.tai.ui.screens

internal object LogsItemsKeyDefault : (String) -> kotlin.Nothing? {
    /**
     * Returns null for every log line, so no log line gets a key.
     */
    override fun invoke(log: String): kotlin.Nothing? = null
}
