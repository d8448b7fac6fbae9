package ru.gallanor.tai.ui.screens

private object NullItemKey : (Any?) -> Any? {
    /**
     * Returns null for every argument, including non-null personas.
     */
    override fun invoke(persona: Any?): Any? = null
}
