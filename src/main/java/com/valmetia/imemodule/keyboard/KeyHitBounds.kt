/*
 * Integer hit rectangle whose right and bottom edges are exclusive.
 */
package com.valmetia.imemodule.keyboard

data class KeyHitBounds(
    val left: Int,
    val top: Int,
    val right: Int,
    val bottom: Int
) {
    fun contains(x: Int, y: Int): Boolean = x in left until right && y in top until bottom

    /**
     * Grows to cover the point; +1 keeps it within the exclusive edges.
     */
    fun including(x: Int, y: Int): KeyHitBounds = KeyHitBounds(
        left = minOf(left, x),
        top = minOf(top, y),
        right = maxOf(right, x + 1),
        bottom = maxOf(bottom, y + 1)
    )
}
