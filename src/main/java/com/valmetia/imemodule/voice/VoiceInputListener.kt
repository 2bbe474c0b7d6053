/*
 * Callbacks a voice input session reports to: state changes, transcript updates and errors, plus
 * amplitude levels that are ignored by default.
 */
package com.valmetia.imemodule.voice

import com.valmetia.imemodule.voice.model.VoiceInputError
import com.valmetia.imemodule.voice.model.VoiceInputState

internal interface VoiceInputListener {
    fun onVoiceStateChanged(state: VoiceInputState)
    fun onVoiceTranscriptChanged(text: String)
    fun onVoiceAmplitudeChanged(level: Float) = Unit
    fun onVoiceInputError(error: VoiceInputError)
}
