package com.valmetia.imemodule.keyboard

/**
 * replacedState is an earlier state with the same pointer id, already marked cancelled.
 */
data class PointerDown<K>(
    val state: PointerKeyState<K>,
    val replacedState: PointerKeyState<K>?,
)
