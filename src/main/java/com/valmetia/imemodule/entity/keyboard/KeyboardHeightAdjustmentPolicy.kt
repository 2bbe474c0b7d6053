package com.valmetia.imemodule.entity.keyboard

object KeyboardHeightAdjustmentPolicy {
    const val MIN_HEIGHT_SCALE = 0.20f
    const val MAX_PORTRAIT_HEIGHT_SCALE = 0.45f
    const val MAX_LANDSCAPE_HEIGHT_SCALE = 0.70f

    /**
     * Scales the ratio by the drag distance relative to the currently rendered keyboard height;
     * dragging up (negative delta) grows the keyboard.
     */
    fun ratioAfterDrag(
        currentRatio: Float,
        deltaYPx: Float,
        currentKeyboardHeightPx: Int,
        isLandscape: Boolean,
    ): Float {
        // A non-positive height would divide by zero, so the ratio stays unchanged.
        if (currentKeyboardHeightPx <= 0) return currentRatio
        val maxRatio = if (isLandscape) MAX_LANDSCAPE_HEIGHT_SCALE else MAX_PORTRAIT_HEIGHT_SCALE
        // Ratio 0.30, height 600 px and a drag of -100 px give 0.35, clamped to the orientation's
        // range.
        return (currentRatio - deltaYPx * currentRatio / currentKeyboardHeightPx).coerceIn(MIN_HEIGHT_SCALE, maxRatio)
    }
}
