/*
 * Locates the voice-inserted span in the field's current text by comparing that text with the text
 * expected right after insertion. contiguousChange reduces the difference to one edited region
 * from the shared prefix and suffix. resolve then sorts that region as before, after or inside the
 * span. Edits before or after the span shift it or leave it in place, and the result is rebased on
 * the current text. Edits inside the span mark it edited. Edits that cross a boundary return null.
 */
package com.valmetia.imemodule.voice.learning

object VoiceFullFieldRegionResolver {
    fun resolve(
        expectedText: String,
        voiceStart: Int,
        voiceEnd: Int,
        currentText: String,
    ): VoiceFullFieldResolution? {
        if (
            voiceStart !in 0..expectedText.length ||
            voiceEnd !in voiceStart..expectedText.length
        ) {
            return null
        }

        val expectedVoiceText = expectedText.substring(voiceStart, voiceEnd)
        if (expectedText == currentText) {
            return VoiceFullFieldResolution(expectedVoiceText, voiceEdited = false)
        }

        val change = contiguousChange(expectedText, currentText)
        // Equals currentEnd minus expectedEnd, the net length change. Example: expected "ab hi cd"
        // with voice 3..5, current "xab hi cd" gives start 0, expectedEnd 0, currentEnd 1, delta
        // 1, so the region becomes 4..6, still "hi".
        val delta = (change.currentEnd - change.start) - (change.expectedEnd - change.start)
        return when {
            // An insertion exactly at voiceStart lands here, so typing right before the span
            // counts as outside it.
            change.expectedEnd <= voiceStart -> {
                val currentStart = voiceStart + delta
                val currentEnd = voiceEnd + delta
                if (
                    currentStart < 0 ||
                    currentEnd > currentText.length
                ) {
                    return null
                }
                VoiceFullFieldResolution(
                    regionText = currentText.substring(currentStart, currentEnd),
                    voiceEdited = false,
                    rebasedExpectedText = currentText,
                    rebasedVoiceStart = currentStart,
                    rebasedVoiceEnd = currentEnd,
                )
            }
            // Offsets are unchanged because the edit begins at or after voiceEnd, which includes
            // an insertion right at the end of the span.
            change.start >= voiceEnd -> {
                VoiceFullFieldResolution(
                    regionText = currentText.substring(voiceStart, voiceEnd),
                    voiceEdited = false,
                    rebasedExpectedText = currentText,
                    rebasedVoiceStart = voiceStart,
                    rebasedVoiceEnd = voiceEnd,
                )
            }
            // wholeVoiceReplaced is set only when the edited region matches the span exactly. A
            // change that straddles either boundary falls to the else branch.
            change.start >= voiceStart && change.expectedEnd <= voiceEnd -> {
                val currentEnd = voiceEnd + delta
                if (
                    currentEnd < voiceStart ||
                    currentEnd > currentText.length
                ) {
                    return null
                }
                VoiceFullFieldResolution(
                    regionText = currentText.substring(voiceStart, currentEnd),
                    voiceEdited = true,
                    wholeVoiceReplaced = change.start == voiceStart &&
                        change.expectedEnd == voiceEnd,
                )
            }
            else -> null
        }
    }

    /**
     * Both scans are greedy, so with repeated characters the change sits as far right as possible.
     * Example: "aa" compared with "aaa" gives start 2, expectedEnd 2, currentEnd 3.
     */
    private fun contiguousChange(expected: String, current: String): TextChange {
        val maxPrefix = minOf(expected.length, current.length)
        var prefix = 0
        while (prefix < maxPrefix && expected[prefix] == current[prefix]) {
            prefix++
        }

        var suffix = 0
        // Capped by what the prefix has left in the shorter string, so prefix and suffix never
        // overlap in either string.
        val maxSuffix = minOf(expected.length - prefix, current.length - prefix)
        while (
            suffix < maxSuffix &&
            expected[expected.lastIndex - suffix] == current[current.lastIndex - suffix]
        ) {
            suffix++
        }

        return TextChange(
            start = prefix,
            expectedEnd = expected.length - suffix,
            currentEnd = current.length - suffix,
        )
    }

    private data class TextChange(
        val start: Int,
        val expectedEnd: Int,
        val currentEnd: Int,
    )
}
