/*
 * Immutable session view: generation, whether results are accepted, and candidates.
 */
package com.valmetia.inputmethod.handwriting

data class HandwritingCandidateSnapshot(
    val generation: Long = 0L,
    val isActive: Boolean = false,
    val candidates: List<HandwritingCandidate> = emptyList()
)
