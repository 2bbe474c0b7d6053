/*
 * Carries the pixel sizes of the floating keyboard's frame and toolbar as one immutable value,
 * filled by FloatingKeyboardChromePolicy.metrics from keyboard width and candidate area height.
 */
package com.valmetia.imemodule.entity.keyboard

data class FloatingKeyboardChromeMetrics(
    val dragHandleHeightPx: Int,
    val dragHandleVerticalPaddingPx: Int,
    val cornerRadiusPx: Int,
    val strokeWidthPx: Int,
    val elevationPx: Int,
    val toolbarHorizontalPaddingPx: Int,
    val toolbarVerticalPaddingPx: Int,
    val toolbarControlSizePx: Int,
    val mascotPaddingPx: Int,
    val actionCapsuleWidthPx: Int,
    val actionCapsuleInnerPaddingPx: Int,
    val sparklePaddingPx: Int,
    val secondaryActionPaddingPx: Int,
)
