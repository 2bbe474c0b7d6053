/*
 * Reasons for a Rejected decision, each naming the first check that failed or a missing token.
 */
package com.valmetia.inputmethod.association

enum class AssociationTriggerRejectionReason {
    NO_PENDING_TOKEN,
    EXPIRED,
    EDITOR_CHANGED,
    INPUT_EPOCH_CHANGED,
    UNSAFE_EDITOR_CONTEXT,
    HAS_SELECTION,
    CURSOR_NOT_AT_END,
    CURSOR_DELTA_MISMATCH,
    COMMITTED_TEXT_MISMATCH,
}
