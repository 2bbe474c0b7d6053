/*
 * Holds the candidates to show and each evaluated candidate's decision.
 */
package com.valmetia.inputmethod.association

data class AssociationQualityResult(
    val accepted: List<AssociationCandidate>,
    val decisions: List<AssociationQualityDecision>,
)
