/*
 * Scales sizes laid out for a 1080 px wide keyboard to the real width, then fits toolbar parts
 * into the candidate area height; it also picks the toolbar's secondary action by floating state.
 */
package com.valmetia.imemodule.entity.keyboard

import kotlin.math.roundToInt

object FloatingKeyboardChromePolicy {
    /**
     * Example: width 540 gives scale 0.5, so control size 32; with candidate height 40, vertical
     * padding is (40 - 32) / 2 = 4 and the capsule is 64 wide.
     */
    fun metrics(keyboardWidthPx: Int, candidateAreaHeightPx: Int): FloatingKeyboardChromeMetrics {
        val keyboardWidth = keyboardWidthPx.coerceAtLeast(1)
        val toolbarSpaceHeight = candidateAreaHeightPx.coerceAtLeast(1)
        val scale = keyboardWidth.toFloat() / REFERENCE_KEYBOARD_WIDTH
        val controlSize = referencePx(scale, 64f).coerceAtMost(toolbarSpaceHeight)

        return FloatingKeyboardChromeMetrics(
            dragHandleHeightPx = referencePx(scale, 84f),
            dragHandleVerticalPaddingPx = referencePx(scale, 28f),
            cornerRadiusPx = referencePx(scale, 48f),
            strokeWidthPx = referencePx(scale, 1f),
            elevationPx = referencePx(scale, 12f),
            toolbarHorizontalPaddingPx = referencePx(scale, 24f),
            toolbarVerticalPaddingPx = ((toolbarSpaceHeight - controlSize) / 2).coerceAtLeast(0),
            toolbarControlSizePx = controlSize,
            mascotPaddingPx = referencePx(scale, 6f).coerceAtMost(controlSize / 3),
            actionCapsuleWidthPx = controlSize * 2,
            actionCapsuleInnerPaddingPx = referencePx(scale, 2f).coerceAtMost(controlSize / 4),
            sparklePaddingPx = referencePx(scale, 14f).coerceAtMost(controlSize / 3),
            secondaryActionPaddingPx = referencePx(scale, 8f).coerceAtMost(controlSize / 3),
        )
    }

    fun secondaryAction(isFloating: Boolean): ReferenceToolbarSecondaryAction = if (isFloating) {
        ReferenceToolbarSecondaryAction.RESTORE_FULL_SIZE
    } else {
        ReferenceToolbarSecondaryAction.CHOOSE_KEYBOARD
    }

    /**
     * roundToInt rounds ties up, so 1 × 0.5 gives 1; the floor of 1 keeps strokes from vanishing
     * at small widths.
     */
    private fun referencePx(scale: Float, value: Float): Int =
        (value * scale).roundToInt().coerceAtLeast(1)

    private const val REFERENCE_KEYBOARD_WIDTH = 1080f
}
