/*
 * Turns a per-item key function into an index lookup; the key type here does not allow null keys.
 */
package ru.gallanor.tai.ui.screens

internal class ListItemKeyAt<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
