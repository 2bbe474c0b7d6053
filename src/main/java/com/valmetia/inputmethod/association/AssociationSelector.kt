/*
 * Validates a picked association candidate against the current snapshot, then routes RIME picks to
 * the engine callback and commits the text of other sources directly.
 */
package com.valmetia.inputmethod.association

object AssociationSelector {
    fun select(
        currentSnapshot: AssociationSnapshot?,
        selected: AssociationCandidate,
        chooseRime: (Int) -> Boolean
    ): AssociationSelectionResult {
        val current = currentSnapshot ?: return AssociationSelectionResult.Stale
        // A candidate from an older generation, or one absent from the current items, is rejected
        // as Stale rather than committed.
        if (current.generation != selected.generation) return AssociationSelectionResult.Stale
        if (current.items.none { it == selected }) return AssociationSelectionResult.Stale

        return when (selected.source) {
            AssociationSource.RIME -> {
                // RIME picks need a native index for the engine; without one the pick is treated
                // as Stale.
                val index = selected.nativeIndex ?: return AssociationSelectionResult.Stale
                // A false return from chooseRime also yields Stale, so nothing is committed.
                if (chooseRime(index)) AssociationSelectionResult.EngineHandled(selected.text)
                else AssociationSelectionResult.Stale
            }
            AssociationSource.PREDICT,
            AssociationSource.LOCAL_DATE,
            AssociationSource.LOCAL_PUNCTUATION -> AssociationSelectionResult.CommitDirect(selected.text)
        }
    }
}
