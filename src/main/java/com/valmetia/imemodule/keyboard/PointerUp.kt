/*
 * A pointer's state at release, with the settled key, the raw key under the up point and the up
 * coordinates.
 */
package com.valmetia.imemodule.keyboard

internal data class PointerUp<K>(
    val state: PointerKeyState<K>,
    val settledKey: K,
    val rawUpKey: K,
    val upX: Float,
    val upY: Float,
)
