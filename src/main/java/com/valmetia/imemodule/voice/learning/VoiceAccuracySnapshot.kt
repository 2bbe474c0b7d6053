/*
 * Keeps running voice recognition accuracy totals as an immutable value. Each call to record folds
 * one evaluation outcome into a new copy, and the derived properties turn the accumulated edit
 * counts into an error rate and a rounded percentage.
 */
package com.valmetia.imemodule.voice.learning

import kotlin.math.roundToInt

data class VoiceAccuracySnapshot(
    val evaluatedSampleCount: Long = 0,
    val editedSampleCount: Long = 0,
    val unknownSampleCount: Long = 0,
    val uncalculableSampleCount: Long = 0,
    val substitutionCount: Long = 0,
    val deletionCount: Long = 0,
    val insertionCount: Long = 0,
    val referenceTokenCount: Long = 0,
    val autoLearnedWordCount: Long = 0,
) {
    /**
     * Null until any reference tokens are counted. For example, 2 substitutions, 1 deletion and 1
     * insertion over 20 tokens give 4 / 20 = 0.2.
     */
    val weightedWer: Double?
        get() = referenceTokenCount.takeIf { it > 0 }?.let {
            (substitutionCount + deletionCount + insertionCount).toDouble() / it
        }

    /**
     * Clamped because insertions can push the rate above 1: a rate of 0.2 gives 80, while 1.3
     * gives 0 rather than a negative percentage.
     */
    val approximateAccuracyPercent: Int?
        get() = weightedWer?.let {
            ((1.0 - it).coerceIn(0.0, 1.0) * 100).roundToInt()
        }

    fun record(
        outcome: VoiceEvaluationOutcome,
        learnedWordCount: Int,
    ): VoiceAccuracySnapshot {
        val result = outcome.result
        // An outcome without a result still adds to its status counter and to the learned words,
        // but adds nothing to the evaluated count or the error totals.
        return copy(
            evaluatedSampleCount = evaluatedSampleCount + if (result != null) 1 else 0,
            editedSampleCount = editedSampleCount +
                if (outcome.status == VoiceEvaluationOutcome.Status.EDITED) 1 else 0,
            unknownSampleCount = unknownSampleCount +
                if (outcome.status == VoiceEvaluationOutcome.Status.UNKNOWN) 1 else 0,
            uncalculableSampleCount = uncalculableSampleCount +
                if (outcome.status == VoiceEvaluationOutcome.Status.UNCALCULABLE) 1 else 0,
            substitutionCount = substitutionCount + (result?.substitutionCount ?: 0),
            deletionCount = deletionCount + (result?.deletionCount ?: 0),
            insertionCount = insertionCount + (result?.insertionCount ?: 0),
            referenceTokenCount = referenceTokenCount + (result?.referenceTokenCount ?: 0),
            autoLearnedWordCount = autoLearnedWordCount + learnedWordCount,
        )
    }
}
