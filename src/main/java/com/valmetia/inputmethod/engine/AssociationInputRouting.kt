/*
 * Picks which keys skip normal handling while association is active.
 */
package com.valmetia.inputmethod.engine

import android.view.KeyEvent

internal object AssociationInputRouting {
    fun passThroughKeyCode(isAssociationActive: Boolean, keyCode: Int): Int? =
        keyCode.takeIf {
            // Space, enter or delete come back unchanged only while active; any other key, or the
            // inactive state, gives null.
            isAssociationActive && keyCode in setOf(
                KeyEvent.KEYCODE_SPACE,
                KeyEvent.KEYCODE_ENTER,
                KeyEvent.KEYCODE_DEL,
            )
        }
}
