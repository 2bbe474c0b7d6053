package com.valmetia.imemodule.voice.learning

/**
 * Result of comparing a committed voice hypothesis with the user's post-edit text.
 */
data class VoiceLearningObservation(
    val referenceText: String,
    val learnedWords: List<String>,
    val changed: Boolean,
    val correctionPairs: List<VoiceCorrectionPair> = emptyList()
)
