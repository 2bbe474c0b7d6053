/*
 * Maps horizontal drag distance to a non-negative delete count, and extracts a string's final code
 * point, keeping surrogate pairs whole.
 */
package com.valmetia.imemodule.keyboard

import kotlin.math.roundToInt

internal object DeleteGestureSupport {
    fun targetDeletedCount(
        anchorDeletedCount: Int,
        distanceFromDownX: Float,
        distancePerCharacter: Float,
    ): Int {
        if (distancePerCharacter <= 0f) return anchorDeletedCount.coerceAtLeast(0)
        // Example: anchor 3, distance -50 and 20 per character give 3 - 2.5 = 0.5, which rounds to
        // 1.
        return (anchorDeletedCount + distanceFromDownX / distancePerCharacter).roundToInt().coerceAtLeast(0)
    }

    fun lastCodePoint(text: String): String? {
        if (text.isEmpty()) return null
        var startIndex = text.lastIndex
        if (startIndex > 0 &&
            text[startIndex].isLowSurrogate() &&
            text[startIndex - 1].isHighSurrogate()
        ) {
            startIndex--
        }
        return text.substring(startIndex)
    }
}
