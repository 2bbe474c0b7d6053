/*
 * Pairs candidate text with its source, without any id, index, generation or score.
 */
package com.valmetia.inputmethod.association

data class AssociationCandidateDraft(
    val text: String,
    val source: AssociationSource
)
