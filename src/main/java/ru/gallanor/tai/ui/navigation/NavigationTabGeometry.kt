/*
 * Works out the geometry of a tab bar that a touch lens slides across. The available width is
 * split into equal tab widths, and centers are derived from those widths. A touch x is mirrored in
 * RTL and clamped between the first and last centers, and that point is then snapped to a tab or
 * used to interpolate the lens width between neighbouring tabs. Every function after the first
 * takes the same widths list.
 */
package ru.gallanor.tai.ui.navigation

import kotlin.math.abs

fun navigationTabWidths(count: Int, available: Float): List<Float> {
    // A zero or negative count, or a non-finite or non-positive width, gives an empty list, and
    // the other functions then return 0.
    if (count <= 0 || !available.isFinite() || available <= 0f) return emptyList()
    // For example, a count of 4 and a width of 400 gives four widths of 100.
    return List(count) { available / count }
}

fun navigationTabCenters(widths: List<Float>): List<Float> {
    var left = 0f
    // Each center is the running left edge plus half the width, so [100, 100] gives [50, 150].
    return widths.map { width ->
        (left + width / 2f).also { left += width }
    }
}

fun navigationTouchCenter(
    x: Float,
    widths: List<Float>,
    rtl: Boolean
): Float {
    val centers = navigationTabCenters(widths)
    if (centers.isEmpty()) return 0f
    // In RTL the x is mirrored against the total width, so x 30 on a 200 bar becomes 170 and then
    // clamps to the last center, 150.
    val logicalX = if (rtl) widths.sum() - x else x
    return if (logicalX.isFinite()) logicalX.coerceIn(centers.first(), centers.last()) else centers.first()
}

fun navigationNearestTab(center: Float, widths: List<Float>): Int {
    val centers = navigationTabCenters(widths)
    // On a tie the lower index wins, and with no tabs the result is 0.
    return centers.indices.minByOrNull { index -> abs(centers[index] - center) } ?: 0
}

fun navigationLensWidth(
    center: Float,
    widths: List<Float>
): Float {
    val centers = navigationTabCenters(widths)
    if (centers.isEmpty()) return 0f
    if (center <= centers.first()) return widths.first()
    for (index in 1 until centers.size) {
        if (center <= centers[index]) {
            val start = index - 1
            // For example, centers 50 and 150 with a center of 75 give a progress of 0.25 of the
            // way from the left tab's width to the right tab's width.
            val progress = (center - centers[start]) / (centers[index] - centers[start])
            return widths[start] + (widths[index] - widths[start]) * progress
        }
    }
    return widths.last()
}
