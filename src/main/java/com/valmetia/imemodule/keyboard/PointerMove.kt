/*
 * A pointer's state together with the key and coordinates it had before a move.
 */
package com.valmetia.imemodule.keyboard

internal data class PointerMove<K>(
    val state: PointerKeyState<K>,
    val previousKey: K,
    val previousX: Float,
    val previousY: Float,
)
