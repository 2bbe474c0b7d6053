package com.valmetia.imemodule.keyboard

import android.view.KeyEvent

/**
 * The engine's probabilities for the next letter a..z, for the composition at compositionRevision.
 */
class KeyProbabilitySnapshot(
    val compositionRevision: Long,
    val probabilities: FloatArray,
) {
    /**
     * Letters only: any other key code has probability 0.
     */
    fun probability(keyCode: Int): Float =
        probabilities.getOrNull(keyCode - KeyEvent.KEYCODE_A)
            ?.takeIf { keyCode in KeyEvent.KEYCODE_A..KeyEvent.KEYCODE_Z } ?: 0f

    companion object {
        val EMPTY = KeyProbabilitySnapshot(0L, FloatArray(26))
    }
}
