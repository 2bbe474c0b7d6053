/*
 * A candidate with its source, literal by default, and optional correction data; toUiItem passes
 * only comment and text to the UI.
 */
package com.valmetia.inputmethod.engine

import com.valmetia.inputmethod.core.CandidateListItem

data class EngineCandidate(
    val comment: String,
    val text: String,
    val source: EngineCandidateSource = EngineCandidateSource.RIME_LITERAL,
    val correction: EngineCorrectionInfo? = null,
) {
    fun toUiItem(): CandidateListItem = CandidateListItem(comment, text)
}
