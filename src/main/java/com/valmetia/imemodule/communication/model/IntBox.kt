/*
 * Integer rectangle whose width and height are right minus left and bottom minus top, with helpers
 * for horizontal overlap and for union.
 */
package com.valmetia.imemodule.communication.model

data class IntBox(val left: Int, val top: Int, val right: Int, val bottom: Int) {
    /**
     * Inverted edges throw IllegalArgumentException, so width and height are never negative.
     */
    init {
        require(left <= right) { "left must not exceed right" }
        require(top <= bottom) { "top must not exceed bottom" }
    }

    val width: Int get() = right - left
    val height: Int get() = bottom - top
    val centerX: Float get() = (left + right) / 2f
    val centerY: Float get() = (top + bottom) / 2f

    fun horizontalOverlap(other: IntBox): Int =
        (minOf(right, other.right) - maxOf(left, other.left)).coerceAtLeast(0)

    /**
     * Overlap is divided by the narrower width, so a box lying inside a wider one scores 1. For
     * example, 0..10 against 5..30 gives 5/10 = 0.5. A zero-width box gives 0 instead of dividing
     * by zero.
     */
    fun horizontalOverlapFraction(other: IntBox): Float {
        val denominator = minOf(width, other.width)
        return if (denominator == 0) 0f else horizontalOverlap(other).toFloat() / denominator
    }

    /**
     * The union is the smallest box covering both, and its edges stay ordered, so the constructor
     * check always passes.
     */
    fun union(other: IntBox): IntBox = IntBox(
        minOf(left, other.left),
        minOf(top, other.top),
        maxOf(right, other.right),
        maxOf(bottom, other.bottom),
    )
}
