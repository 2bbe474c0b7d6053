/*
 * Outcome of one selection update: Waiting holds the still-pending token, Verified carries what is
 * needed to re-read the commit, Rejected gives the reason.
 */
package com.valmetia.inputmethod.association

sealed interface AssociationTriggerDecision {
    data class Waiting(
        val token: PendingAssociationCommit,
    ) : AssociationTriggerDecision

    data class Verified(
        val origin: AssociationCommitOrigin,
        val committedCodePointCount: Int,
    ) : AssociationTriggerDecision {
        /**
         * Matches the commit only when given the same text before the cursor that was verified.
         */
        fun committedSuffix(textBeforeCursor: String): String =
            textBeforeCursor.takeLastCodePoints(committedCodePointCount)
    }

    data class Rejected(
        val reason: AssociationTriggerRejectionReason,
    ) : AssociationTriggerDecision
}
