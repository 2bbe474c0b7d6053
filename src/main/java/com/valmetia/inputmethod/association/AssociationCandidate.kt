/*
 * Holds one association candidate; displayText falls back to text and qualityScore to null unless
 * given.
 */
package com.valmetia.inputmethod.association

data class AssociationCandidate(
    val stableId: String,
    val text: String,
    val source: AssociationSource,
    val nativeIndex: Int?,
    val generation: Long,
    val qualityScore: Int? = null,
    val displayText: String = text
)
