/*
 * Finds where the cursor stood before the active composition, clamped at zero.
 */
package com.valmetia.inputmethod.association

object AssociationOwnedCommitPolicy {
    fun stableCursorBeforeCommit(selectionStart: Int, activeComposition: String?): Int {
        return (selectionStart - (activeComposition ?: "").length).coerceAtLeast(0)
    }
}
