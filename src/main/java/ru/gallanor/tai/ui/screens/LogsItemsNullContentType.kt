package ru.gallanor.tai.ui.screens

internal object LogsItemsNullContentType : (String) -> kotlin.Nothing? {
    /**
     * Returns null for every log line, so every log line shares one content type.
     */
    override fun invoke(log: String): kotlin.Nothing? = null
}
