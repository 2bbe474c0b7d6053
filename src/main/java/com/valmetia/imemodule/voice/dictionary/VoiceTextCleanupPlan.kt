/*
 * Holds one prepared cleanup of voice text: the text in its several forms, the flags that steer
 * the request, candidates and replacements, and a count of canonical replacements.
 */
package com.valmetia.imemodule.voice.dictionary

data class VoiceTextCleanupPlan(
    val originalText: String,
    val canonicalText: String,
    val requestText: String,
    val safeFallbackText: String,
    val queryType: String,
    val shouldCallDify: Boolean,
    val hasCorrectionCommand: Boolean,
    val correctionTriggerOnly: Boolean,
    val candidates: List<VoiceDictionaryCandidate>,
    val replacements: List<VoiceDictionaryReplacement>,
    val canonicalReplacementCount: Int,
) {
    /**
     * Recomputed on each read; with rollbackReplacementCount it always sums to replacements.size,
     * e.g. 3 replacements with 1 placeholder give 1 and 2.
     */
    val protectedReplacementCount: Int
        get() = replacements.count { it.placeholder != null }

    val rollbackReplacementCount: Int
        get() = replacements.count { it.placeholder == null }
}
