/*
 * Carries the resolved voice text, edit flags, and rebased coordinates for edits outside the span.
 */
package com.valmetia.imemodule.voice.learning

data class VoiceFullFieldResolution(
    val regionText: String,
    val voiceEdited: Boolean,
    val wholeVoiceReplaced: Boolean = false,
    val rebasedExpectedText: String? = null,
    val rebasedVoiceStart: Int = 0,
    val rebasedVoiceEnd: Int = 0,
)
