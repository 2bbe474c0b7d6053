/*
 * Pairs a pointer id with a sequence number, as carried by each PointerKeyState.
 */
package com.valmetia.imemodule.keyboard

internal data class PointerMessageToken(
    val pointerId: Int,
    val sequence: Long
)
