package com.valmetia.imemodule.view

/** A cell of the expanded candidate grid: a candidate, a syllable, or an empty filler. */
sealed interface ExpandedCandidateCell {
    val spanSize: Int
    val stableId: String

    /**
     * The default id prefixes the item's id, so "normal:3" becomes "candidate:normal:3".
     */
    data class Candidate(
        val item: CandidateUiItem,
        override val spanSize: Int,
        override val stableId: String = "candidate:${item.stableId}"
    ) : ExpandedCandidateCell

    data class Syllable(
        val text: String,
        val selectable: Boolean,
        override val spanSize: Int,
        override val stableId: String
    ) : ExpandedCandidateCell

    data class Empty(
        override val spanSize: Int,
        override val stableId: String
    ) : ExpandedCandidateCell
}
