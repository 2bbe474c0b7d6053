/*
 * Scored candidate with acceptance flag and optional rejection reason.
 */
package com.valmetia.inputmethod.association

data class AssociationQualityDecision(
    val candidate: AssociationCandidate,
    val score: Int,
    val accepted: Boolean,
    val rejectionReason: AssociationCandidateRejectionReason? = null
)
