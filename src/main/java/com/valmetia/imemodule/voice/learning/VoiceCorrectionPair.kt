package com.valmetia.imemodule.voice.learning

/**
 * A learned correction: recognized text [source] is replaced by the user's [target].
 */
data class VoiceCorrectionPair(
    val source: String,
    val target: String,
)
