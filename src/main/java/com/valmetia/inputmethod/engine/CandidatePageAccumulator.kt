/*
 * Holds the candidate list built from pages: replace starts a list tagged with a revision, and
 * append extends it only for that same revision.
 */
package com.valmetia.inputmethod.engine

internal class CandidatePageAccumulator {
    private var candidateRevision = 0L
    private var candidates: List<EngineCandidate> = emptyList()

    fun replace(items: List<EngineCandidate>, revision: Long): List<EngineCandidate> {
        candidateRevision = revision
        candidates = items.toList()
        return candidates
    }

    fun append(items: List<EngineCandidate>, revision: Long): List<EngineCandidate>? {
        // A page from another revision is dropped, and null tells the caller to ignore it.
        if (revision != candidateRevision) return null
        candidates = candidates + items
        return candidates
    }

    fun snapshot(): List<EngineCandidate> = candidates
}
