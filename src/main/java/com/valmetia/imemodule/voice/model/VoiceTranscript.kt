/*
 * Holds recognized text and a flag that marks whether this result is final.
 */
package com.valmetia.imemodule.voice.model

internal data class VoiceTranscript(
    val text: String,
    val isFinal: Boolean,
)
