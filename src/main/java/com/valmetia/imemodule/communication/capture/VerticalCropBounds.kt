/*
 * Holds a vertical span, with height derived as bottom minus top.
 */
package com.valmetia.imemodule.communication.capture

data class VerticalCropBounds(
    val top: Int,
    val bottom: Int
) {
    val height: Int get() = bottom - top
}
