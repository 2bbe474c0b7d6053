/*
 * Holds at most one changed observation waiting to be committed, and chooses between host-reported
 * and IME-reported edits of the same voice text. Callers reset it with the hypothesis text as the
 * baseline, offer observations as they arrive, and take the one that remains when learning is
 * committed; take also clears it. After an IME observation has been accepted, a later host report
 * only wins if it adds words to an empty IME draft or extends the IME's Han-character changes.
 */
package com.valmetia.imemodule.voice.learning

class VoicePendingLearningBuffer {
    enum class Source { HOST, IME }

    private var pending: VoiceLearningObservation? = null
    /**
     * Set by the first accepted IME offer and cleared only by reset, so it stays set after take.
     */
    private var hasImeOwnedObservation = false
    private var baselineText = ""

    fun reset(baselineText: String = "") {
        pending = null
        hasImeOwnedObservation = false
        this.baselineText = baselineText
    }

    fun offer(observation: VoiceLearningObservation?, source: Source): Boolean {
        if (observation == null || !observation.changed) return false
        val current = pending
        // A pending observation with learned words is not replaced by one without any.
        val preserveRestoredVisibleText =
            current?.learnedWords?.isNotEmpty() == true && observation.learnedWords.isEmpty()
        if (preserveRestoredVisibleText) return false
        // Once the IME owns the pending observation, a host report only replaces it when it
        // resolves an empty IME draft or strictly refines the IME's changes.
        if (source == Source.HOST && hasImeOwnedObservation) {
            val current = pending ?: return false
            val resolvesPendingImeDraft = current.learnedWords.isEmpty() && observation.learnedWords.isNotEmpty()
            if (!resolvesPendingImeDraft && !isStrictSemanticRefinement(current.referenceText, observation.referenceText)) {
                return false
            }
        }
        if (source == Source.IME) hasImeOwnedObservation = true
        pending = observation
        return true
    }

    fun take(): VoiceLearningObservation? = pending.also { pending = null }

    private fun isStrictSemanticRefinement(currentText: String, hostText: String): Boolean {
        val baseline = baselineText.hanText()
        val current = currentText.hanText()
        val host = hostText.hanText()
        // Only Han characters are compared, position by position; an empty baseline or unequal
        // lengths mean the edits cannot be aligned, so this is not a refinement.
        if (baseline.isEmpty() || baseline.length != current.length || current.length != host.length) return false

        var hostChanges = 0
        var currentChanges = 0
        for (index in baseline.indices) {
            val currentChanged = current[index] != baseline[index]
            val hostChanged = host[index] != baseline[index]
            if (currentChanged) {
                currentChanges++
                if (!hostChanged || host[index] != current[index]) return false
            }
            if (hostChanged) hostChanges++
        }
        return hostChanges > currentChanges
    }

    private fun String.hanText(): String = filter { Character.UnicodeScript.of(it.code) == Character.UnicodeScript.HAN }
}
