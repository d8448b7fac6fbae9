/*
 * Lists the four positions an item can hold in a sequence: alone, first, middle or last.
 */
package ru.gallanor.tai.ui.components

enum class TaiSegmentPosition {
    Single,
    First,
    Middle,
    Last
}
