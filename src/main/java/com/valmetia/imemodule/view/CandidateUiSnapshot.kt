/*
 * Turns engine or handwriting results into one uniform snapshot for the candidate bar. Each
 * candidate becomes a CandidateUiItem with a stable id, its list position and a typed selection.
 * The create path also picks between association items and plain candidates.
 */
package com.valmetia.imemodule.view

import com.valmetia.inputmethod.association.AssociationSnapshot
import com.valmetia.inputmethod.core.CandidateListItem
import com.valmetia.inputmethod.handwriting.HandwritingCandidateSnapshot

data class CandidateUiSnapshot(
    val revision: Long = 0,
    val composition: String,
    val candidates: List<CandidateUiItem>,
    val activeIndex: Int,
    val isAssociate: Boolean,
    val associationGeneration: Long? = null,
    val isPending: Boolean = false,
    val source: CandidateUiSource = CandidateUiSource.ENGINE
) {
    /**
     * True only for a pending snapshot with an empty list; a pending snapshot that already holds
     * candidates still replaces what is shown.
     */
    val shouldRetainCurrentPresentation: Boolean
        get() = isPending && candidates.isEmpty()

    companion object {
        fun create(
            revision: Long = 0,
            composition: String,
            candidates: List<CandidateListItem>,
            activeIndex: Int,
            isAssociate: Boolean,
            associationSnapshot: AssociationSnapshot? = null,
            isPending: Boolean = false
        ): CandidateUiSnapshot {
            // Association items are used only when the flag is set and a snapshot is given; with
            // the flag set but a null snapshot, the plain candidates are mapped instead.
            val items = if (isAssociate && associationSnapshot != null) {
                associationSnapshot.items.mapIndexed { index, candidate ->
                    CandidateUiItem(
                        stableId = candidate.stableId,
                        displayPosition = index,
                        comment = "",
                        text = candidate.text,
                        selection = CandidateUiSelection.Association(candidate)
                    )
                }
            } else {
                // Plain candidates get positional ids, so "normal:0" names whatever sits first in
                // each snapshot.
                candidates.mapIndexed { index, candidate ->
                    CandidateUiItem(
                        stableId = "normal:$index",
                        displayPosition = index,
                        comment = candidate.comment,
                        text = candidate.text,
                        selection = CandidateUiSelection.Normal(index)
                    )
                }
            }
            // The association generation is kept only when isAssociate is true, so a snapshot
            // passed with the flag off yields null.
            return CandidateUiSnapshot(
                revision = revision,
                composition = composition,
                candidates = items,
                activeIndex = activeIndex,
                isAssociate = isAssociate,
                associationGeneration = associationSnapshot
                    ?.generation
                    ?.takeIf { isAssociate },
                isPending = isPending
            )
        }

        fun createHandwriting(
            snapshot: HandwritingCandidateSnapshot,
            activeIndex: Int = 0
        ): CandidateUiSnapshot {
            val items = snapshot.candidates.mapIndexed { index, candidate ->
                CandidateUiItem(
                    stableId = candidate.stableId,
                    displayPosition = index,
                    comment = candidate.comment,
                    text = candidate.text,
                    selection = CandidateUiSelection.Handwriting(candidate)
                )
            }
            // The handwriting generation doubles as the revision; composition stays empty and the
            // association flag is off.
            return CandidateUiSnapshot(
                revision = snapshot.generation,
                composition = "",
                candidates = items,
                activeIndex = activeIndex,
                isAssociate = false,
                source = CandidateUiSource.HANDWRITING
            )
        }
    }
}
