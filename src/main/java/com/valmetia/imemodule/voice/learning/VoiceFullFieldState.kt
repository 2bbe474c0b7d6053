/*
 * Records the field text before a voice commit, the text expected once the hypothesis is inserted
 * at the caret, and the bounds of the inserted span in that expected text.
 */
package com.valmetia.imemodule.voice.learning

internal data class VoiceFullFieldState(
    val preCommitText: String,
    val expectedText: String,
    val voiceStart: Int,
    val voiceEnd: Int,
    val startOffset: Int,
) {
    companion object {
        fun from(
            snapshot: VoiceFieldSnapshot?,
            hypothesisText: String,
        ): VoiceFullFieldState? {
            // Only a valid snapshot with a collapsed caret qualifies, because the hypothesis is
            // inserted at a single point. Any other snapshot yields null.
            if (snapshot == null || !snapshot.isValid || snapshot.selectionStart != snapshot.selectionEnd) {
                return null
            }

            val voiceStart = snapshot.selectionStart
            return VoiceFullFieldState(
                preCommitText = snapshot.text,
                expectedText = buildString(snapshot.text.length + hypothesisText.length) {
                    append(snapshot.text, 0, voiceStart)
                    append(hypothesisText)
                    append(snapshot.text, voiceStart, snapshot.text.length)
                },
                voiceStart = voiceStart,
                voiceEnd = voiceStart + hypothesisText.length,
                startOffset = snapshot.startOffset,
            )
        }
    }
}
