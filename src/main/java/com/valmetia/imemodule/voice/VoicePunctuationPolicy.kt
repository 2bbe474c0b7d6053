/*
 * Reshapes recognized text by punctuation mode. Full trims the text and appends '。' unless it
 * already ends in punctuation. Space turns runs of punctuation and whitespace into single spaces.
 * Smart passes the text through unchanged.
 */
package com.valmetia.imemodule.voice

import com.valmetia.imemodule.prefs.behavior.VoicePunctuationMode

internal object VoicePunctuationPolicy {
    private val punctuation = Regex("[，。！？；：、,.!?;:]+")
    private val spaces = Regex("\\s+")

    fun apply(
        text: String,
        mode: VoicePunctuationMode,
        removeTrailingPeriod: Boolean = false,
    ): String {
        val punctuated = when (mode) {
            VoicePunctuationMode.Full -> text.trim().let {
                if (it.isEmpty() || it.last() in "，。！？；：、,.!?;:") it else "$it。"
            }
            VoicePunctuationMode.Space -> text.replace(punctuation, " ")
                .replace(spaces, " ").trim()
            VoicePunctuationMode.Smart -> text
        }
        return if (removeTrailingPeriod) punctuated.removeTerminalPeriod() else punctuated
    }

    /**
     * Drops one final '。' or a single '.', so "ok." becomes "ok" while "ok..." stays as it is.
     */
    private fun String.removeTerminalPeriod(): String = when {
        endsWith('。') -> dropLast(1)
        endsWith('.') && !endsWith("..") -> dropLast(1)
        else -> this
    }
}
