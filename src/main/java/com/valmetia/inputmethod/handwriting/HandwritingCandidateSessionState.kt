/*
 * Tracks which recognition generation may show candidates and guards against stale results. begin
 * opens a generation, publish replaces its candidates, and consume or cancel closes it; each
 * mutator returns whether the snapshot changed. A closed session ignores publish and consume until
 * begin is called again.
 */
package com.valmetia.inputmethod.handwriting

import com.valmetia.inputmethod.core.CandidateListItem

class HandwritingCandidateSessionState {
    var snapshot = HandwritingCandidateSnapshot()
        private set

    fun begin(generation: Long): Boolean {
        // While active, an older or the same generation is refused; once inactive, any generation,
        // even an older one, may start.
        if (snapshot.isActive && generation < snapshot.generation) return false
        if (snapshot.isActive && generation == snapshot.generation) return false
        snapshot = HandwritingCandidateSnapshot(generation = generation, isActive = true)
        return true
    }

    fun publish(generation: Long, words: Array<CandidateListItem>): Boolean {
        // A newer generation than the active one is accepted and takes over the snapshot.
        if (!snapshot.isActive || generation < snapshot.generation) return false
        // The index in stableId keeps duplicate texts from one result distinct.
        val candidates = words.mapIndexed { index, candidate ->
            HandwritingCandidate(
                stableId = "handwriting:$generation:${candidate.text}:$index",
                generation = generation,
                text = candidate.text,
                comment = candidate.comment
            )
        }
        snapshot = HandwritingCandidateSnapshot(generation, true, candidates)
        return true
    }

    fun consume(candidate: HandwritingCandidate): String? {
        // Candidates from another generation, or taps after the session closed, yield null.
        if (!snapshot.isActive || candidate.generation != snapshot.generation) return null
        val current = snapshot.candidates.firstOrNull { it.stableId == candidate.stableId }
            ?.takeIf { it.text == candidate.text } ?: return null
        // Keeps the generation but deactivates, so late results for it are dropped by publish.
        snapshot = snapshot.copy(isActive = false, candidates = emptyList())
        return current.text
    }

    fun cancel(minimumGeneration: Long = snapshot.generation): Boolean {
        // The generation never goes backward: with generation 5 active, cancel(3) still closes at
        // 5.
        val generation = maxOf(minimumGeneration, snapshot.generation)
        // Already idle, empty and at that generation means nothing to change or publish.
        if (!snapshot.isActive && snapshot.candidates.isEmpty() && generation == snapshot.generation) return false
        snapshot = HandwritingCandidateSnapshot(generation, false)
        return true
    }
}
