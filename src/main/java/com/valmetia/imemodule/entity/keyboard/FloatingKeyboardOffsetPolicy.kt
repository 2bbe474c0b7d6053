/*
 * Clamps a floating keyboard's offset on one axis to the free window space; an oversized keyboard
 * stays at 0.
 */
package com.valmetia.imemodule.entity.keyboard

object FloatingKeyboardOffsetPolicy {
    fun maximumOffset(windowSize: Int, keyboardSize: Int): Int =
        (windowSize - keyboardSize).coerceAtLeast(0)

    fun clamp(offset: Int, windowSize: Int, keyboardSize: Int): Int =
        offset.coerceIn(0, maximumOffset(windowSize, keyboardSize))
}
