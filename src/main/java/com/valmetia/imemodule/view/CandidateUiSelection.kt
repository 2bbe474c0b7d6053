/*
 * Identifies a candidate's source: a normal list position, or a wrapped association or handwriting
 * candidate. The symbol strip accepts only Normal.
 */
package com.valmetia.imemodule.view

import com.valmetia.inputmethod.association.AssociationCandidate
import com.valmetia.inputmethod.handwriting.HandwritingCandidate

sealed interface CandidateUiSelection {
    data class Normal(val position: Int) : CandidateUiSelection
    data class Association(val candidate: AssociationCandidate) : CandidateUiSelection
    data class Handwriting(val candidate: HandwritingCandidate) : CandidateUiSelection
}
