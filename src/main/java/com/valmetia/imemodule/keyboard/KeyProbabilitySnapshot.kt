package com.valmetia.imemodule.keyboard

import android.view.KeyEvent

/**
 * Probabilities of the next letter a..z, worked out for the composition of [compositionRevision].
 */
class KeyProbabilitySnapshot(
    val compositionRevision: Long,
    val probabilities: FloatArray,
) {
    /** The probability of a letter key code (KEYCODE_A..KEYCODE_Z); 0 for any other code. */
    fun probability(keyCode: Int): Float = probabilities.getOrNull(keyCode - KeyEvent.KEYCODE_A) ?: 0f

    companion object {
        val EMPTY = KeyProbabilitySnapshot(-1L, FloatArray(26))
    }
}
