package com.valmetia.imemodule.service

import com.valmetia.inputmethod.association.AssociationSnapshot
import com.valmetia.inputmethod.core.CandidateListItem

/**
 * Immutable candidate list content and association state, tagged with its
 * revision and the request it belongs to.
 */
data class CandidatePresentation(
    val revision: Long,
    val composition: String,
    val candidates: List<CandidateListItem>,
    val isAssociate: Boolean,
    val associationSnapshot: AssociationSnapshot?,
    val transitionRequestId: Long?,
    val isPending: Boolean,
)
