/*
 * Treats a hardware keyboard as visible only when it is QWERTY or 12-key and its hidden flag is
 * NO.
 */
package com.valmetia.imemodule.entity.keyboard

import android.content.res.Configuration

object HardwareKeyboardPolicy {
    fun hasVisibleHardwareKeyboard(keyboard: Int, hardKeyboardHidden: Int): Boolean =
        (keyboard == Configuration.KEYBOARD_QWERTY ||
            keyboard == Configuration.KEYBOARD_12KEY) &&
            hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO
}
