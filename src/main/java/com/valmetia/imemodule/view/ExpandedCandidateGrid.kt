package com.valmetia.imemodule.view

/** Grid cells plus the number of candidates they hold. */
data class ExpandedCandidateGrid(
    val cells: List<ExpandedCandidateCell>,
    val candidateCount: Int
)
