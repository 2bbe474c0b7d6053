package com.valmetia.imemodule.keyboard

/**
 * Supplies next-letter probabilities for an input context; null when there are none.
 */
fun interface KeyProbabilityProvider {
    fun probabilities(context: KeyInputContext): KeyProbabilitySnapshot?
}
