/*
 * A candidate soft key with its score, normalized distance and probability.
 */
package com.valmetia.imemodule.keyboard

import com.valmetia.imemodule.entity.keyboard.SoftKey

internal data class RankedKey(
    val key: SoftKey,
    val score: Float,
    val normalizedDistance: Float,
    val probability: Float,
)
