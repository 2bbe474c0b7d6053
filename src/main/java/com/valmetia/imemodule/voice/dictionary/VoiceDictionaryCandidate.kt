package com.valmetia.imemodule.voice.dictionary

/**
 * A dictionary word matched in text.
 * [start] is an inclusive offset and [end] is an exclusive offset.
 */
data class VoiceDictionaryCandidate(
    val word: String,
    val matchedText: String,
    val matchType: VoiceDictionaryMatchType,
    val score: Double,
    val start: Int,
) {
    /**
     * Uses matchedText, not word, so start 3 with "ab" gives end 5.
     */
    val end: Int
        get() = start + matchedText.length
}
