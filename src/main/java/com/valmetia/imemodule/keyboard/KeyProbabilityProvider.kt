package com.valmetia.imemodule.keyboard

/**
 * Supplies the next-letter probabilities for an input context.
 */
fun interface KeyProbabilityProvider {
    fun probabilities(context: KeyInputContext): KeyProbabilitySnapshot
}
