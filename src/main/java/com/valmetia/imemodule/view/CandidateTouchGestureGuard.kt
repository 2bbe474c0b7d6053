/*
 * Tracks one touch gesture at a time and reports whether it should be blocked for straying outside
 * the candidate hit region. Down sets the flag, Move can only set it, and Up or Cancel returns it
 * and then clears it.
 */
package com.valmetia.imemodule.view

class CandidateTouchGestureGuard {
    private var blocksCurrentGesture = false

    fun onTouch(
        phase: CandidateTouchPhase,
        y: Float,
        clickableHeight: Int,
        edgeSlop: Int = 0,
    ): Boolean {
        val normalizedSlop = edgeSlop.coerceAtLeast(0)
        // Example: slop 8 and height 100 count y from -8 up to, but not including, 108 as inside.
        val isOutsideCandidateHitRegion = y < -normalizedSlop || y >= clickableHeight.toFloat() + normalizedSlop
        return when (phase) {
            CandidateTouchPhase.Down -> {
                blocksCurrentGesture = isOutsideCandidateHitRegion
                blocksCurrentGesture
            }
            CandidateTouchPhase.Move -> {
                if (isOutsideCandidateHitRegion) {
                    blocksCurrentGesture = true
                }
                blocksCurrentGesture
            }
            CandidateTouchPhase.Up,
            CandidateTouchPhase.Cancel -> {
                if (isOutsideCandidateHitRegion) {
                    blocksCurrentGesture = true
                }
                blocksCurrentGesture.also {
                    blocksCurrentGesture = false
                }
            }
        }
    }

    fun reset() {
        blocksCurrentGesture = false
    }
}
