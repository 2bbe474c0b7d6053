/*
 * Models the three outcomes of picking an association candidate.
 */
package com.valmetia.inputmethod.association

sealed interface AssociationSelectionResult {
    val text: String?

    data class CommitDirect(override val text: String) : AssociationSelectionResult
    data class EngineHandled(override val text: String) : AssociationSelectionResult
    /**
     * Returned when the pick no longer matches the live snapshot, so no text is carried.
     */
    data object Stale : AssociationSelectionResult {
        override val text: String? = null
    }
}
