/*
 * Holds one generation of association candidates; rawCandidateCount defaults to the number of
 * listed items.
 */
package com.valmetia.inputmethod.association

data class AssociationSnapshot(
    val generation: Long,
    val contextSignature: String,
    val items: List<AssociationCandidate>,
    val qualityDecisions: List<AssociationQualityDecision> = emptyList(),
    val rawCandidateCount: Int = items.size
)
