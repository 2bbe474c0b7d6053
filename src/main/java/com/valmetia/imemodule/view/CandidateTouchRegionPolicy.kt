/*
 * Centres the candidate viewport in the candidate area, then derives the clickable height and the
 * space left beneath it.
 */
package com.valmetia.imemodule.view

import kotlin.math.roundToInt

object CandidateTouchRegionPolicy {
    fun dimensions(
        keyboardWidth: Int,
        candidateAreaHeight: Int,
        candidateViewportHeight: Int,
    ): CandidateTouchRegionDimensions {
        keyboardWidth.coerceAtLeast(1)
        val areaHeight = candidateAreaHeight.coerceAtLeast(1)

        val viewportHeight = candidateViewportHeight.coerceIn(1, areaHeight)
        val topOffset = ((areaHeight - viewportHeight) / 2f).roundToInt()

        // Example: area 100 and viewport 61 give offset 20, because 19.5 rounds up, so the gap is
        // 19.
        return CandidateTouchRegionDimensions(
            clickableHeight = viewportHeight,
            bottomSafetyGap = areaHeight - topOffset - viewportHeight,
        )
    }
}
