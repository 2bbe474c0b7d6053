/*
 * Uses the compact foldable height only for a docked portrait keyboard whose screen width or
 * smallest width reaches 600 dp.
 */
package com.valmetia.imemodule.entity.keyboard

object ImeWindowLayoutPolicy {
    fun usesCompactFoldableHeight(
        isFloating: Boolean,
        isLandscape: Boolean,
        screenWidthDp: Int,
        smallestScreenWidthDp: Int,
    ): Boolean = !isFloating &&
        !isLandscape &&
        (screenWidthDp >= LARGE_SCREEN_MIN_WIDTH_DP ||
            smallestScreenWidthDp >= LARGE_SCREEN_MIN_WIDTH_DP)

    /**
     * A null previous signature always counts as changed; otherwise signature equality decides.
     */
    fun hasWindowConfigurationChanged(
        previous: WindowConfigurationSignature?,
        current: WindowConfigurationSignature,
    ): Boolean = previous != current

    const val LARGE_SCREEN_MIN_WIDTH_DP: Int = 600
}
