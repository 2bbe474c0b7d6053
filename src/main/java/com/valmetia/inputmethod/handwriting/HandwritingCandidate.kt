/*
 * Holds one recognized text, tagged with the session generation that produced it.
 */
package com.valmetia.inputmethod.handwriting

data class HandwritingCandidate(
    val stableId: String,
    val generation: Long,
    val text: String,
    val comment: String
)
