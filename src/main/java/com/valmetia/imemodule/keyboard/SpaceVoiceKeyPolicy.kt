/*
 * Enables the space voice gesture only for the space key code, and only in the qwerty, Chinese T9
 * or handwriting layouts.
 */
package com.valmetia.imemodule.keyboard

object SpaceVoiceKeyPolicy {
    const val LONG_PRESS_DELAY_MS = 200L

    fun isEnabled(
        isQwerty: Boolean,
        isChineseT9: Boolean,
        isHandwriting: Boolean,
        keyCode: Int,
    ): Boolean {
        // 62 is KeyEvent.KEYCODE_SPACE
        return (isQwerty || isChineseT9 || isHandwriting) &&
            keyCode == 62
    }
}
