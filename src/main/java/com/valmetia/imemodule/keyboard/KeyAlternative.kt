/*
 * Value pairing a key code with a normalized distance and a probability.
 */
package com.valmetia.imemodule.keyboard

data class KeyAlternative(
    val keyCode: Int,
    val normalizedDistance: Float,
    val probability: Float,
)
