/*
 * Down result: the new pointer state plus any state it replaced.
 */
package com.valmetia.imemodule.keyboard

internal data class PointerDown<K>(
    val state: PointerKeyState<K>,
    val replacedState: PointerKeyState<K>?,
)
