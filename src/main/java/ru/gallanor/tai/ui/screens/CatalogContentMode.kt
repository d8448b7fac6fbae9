/*
 * Enumerates four catalog content states: categories, empty, list and grid.
 */
package ru.gallanor.tai.ui.screens

internal enum class CatalogContentMode {
    CATEGORIES,
    EMPTY,
    LIST,
    GRID
}
