/*
 * Axis-aligned key rectangle that tests points with exclusive right and bottom edges and measures
 * how far a point lies outside it.
 */
package com.valmetia.imemodule.keyboard

import kotlin.math.hypot
import kotlin.math.max

internal data class PointerKeyBounds(
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float
) {
    /**
     * Clamped to at least 1 so width-based thresholds stay positive.
     */
    val width: Float get() = max(1f, right - left)

    fun contains(x: Float, y: Float): Boolean =
        x >= left && x < right && y >= top && y < bottom

    /**
     * Euclidean distance to the nearest edge, zero inside; for bounds 0..10 on both axes, point
     * (13, 14) gives hypot(3, 4) = 5.
     */
    fun distanceOutside(x: Float, y: Float): Float {
        val dx = if (x < left) left - x else if (x >= right) x - right else 0f
        val dy = if (y < top) top - y else if (y >= bottom) y - bottom else 0f
        return hypot(dx.toDouble(), dy.toDouble()).toFloat()
    }
}
