/*
 * Turns a one-based candidate number into a clamped zero-based position, or null without
 * candidates.
 */
package com.valmetia.imemodule.view

object CandidateHighlightPolicy {
    fun selectedPosition(activeCandidateNumber: Int, candidateCount: Int): Int? {
        if (candidateCount <= 0) return null
        return (activeCandidateNumber - 1).coerceIn(0, candidateCount - 1)
    }
}
