package com.valmetia.imemodule.service

import com.valmetia.inputmethod.association.AssociationSnapshot
import com.valmetia.inputmethod.core.CandidateListItem

/**
 * Visible candidate content: composition, candidates and association state.
 */
internal data class CandidatePresentationContent(
    val composition: String,
    val candidates: List<CandidateListItem>,
    val isAssociate: Boolean,
    val associationSnapshot: AssociationSnapshot?,
)
