package com.valmetia.inputmethod.core

/**
 * One candidate as the candidate bar shows it: the engine's comment (its spelling) and its text.
 */
data class CandidateListItem(
    val comment: String,
    val text: String,
)
