package com.valmetia.imemodule.view

object ExpandedCandidateFilter {
    /** Keeps the candidates' order; only membership changes with the mode. */
    fun apply(
        candidates: List<CandidateUiItem>,
        mode: ExpandedCandidateMode
    ): List<CandidateUiItem> {
        return when (mode) {
            ExpandedCandidateMode.FREQUENCY -> candidates
            ExpandedCandidateMode.SINGLE_CHARACTER -> candidates.filter {
                // Counts code points, not chars, so a surrogate-pair character still passes; empty
                // text is dropped.
                it.text.codePointCount(0, it.text.length) == 1
            }
        }
    }
}
