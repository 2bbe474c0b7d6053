/*
 * Holds one WER outcome, tagged with the algorithm version that produced it.
 */
package com.valmetia.imemodule.voice.learning

data class VoiceWerResult(
    val substitutionCount: Int,
    val deletionCount: Int,
    val insertionCount: Int,
    val referenceTokenCount: Int,
    val editDistance: Int,
    val wer: Double,
    val algorithmVersion: String = VoiceWerCalculator.ALGORITHM_VERSION,
)
