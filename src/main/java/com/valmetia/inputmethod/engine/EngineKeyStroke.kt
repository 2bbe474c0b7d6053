/*
 * Holds the key code, character, action and meta state of a KeyEvent and can rebuild a
 * soft-keyboard KeyEvent from them.
 */
package com.valmetia.inputmethod.engine

import android.view.KeyEvent

data class EngineKeyStroke(
    val keyCode: Int,
    val unicodeChar: Int,
    val action: Int,
    val metaState: Int
) {
    fun toKeyEvent(): KeyEvent {
        // Times, repeat count, device id and scan code are all zero, and unicodeChar is not passed
        // back.
        return KeyEvent(
            0L, 0L, action, keyCode, 0, metaState,
            0, 0, KeyEvent.FLAG_SOFT_KEYBOARD
        )
    }

    companion object {
        fun from(event: KeyEvent): EngineKeyStroke {
            return EngineKeyStroke(event.keyCode, event.unicodeChar, event.action, event.metaState)
        }
    }
}
