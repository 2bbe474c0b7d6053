/*
 * Finds the dictated text in the current field by locating the last 16 characters of the left
 * context and the first 16 of the right context, and takes the text between them. Each anchor that
 * is present must occur exactly once, and the region is capped at the larger of 48 and four times
 * the hypothesis length.
 */
package com.valmetia.imemodule.voice.learning

internal object VoiceEditRegionResolver {
    private const val ANCHOR_LENGTH = 16

    fun resolve(
        hypothesisText: String,
        leftContext: String,
        rightContext: String,
        textBeforeCursor: String,
        textAfterCursor: String,
    ): VoiceEditRegion? {
        val fieldText = textBeforeCursor + textAfterCursor
        val leftAnchor = leftContext.takeLast(ANCHOR_LENGTH)
        val rightAnchor = rightContext.take(ANCHOR_LENGTH)
        val maxEditedLength = maxOf(48, hypothesisText.length * 4)
        // With no context on either side, the whole field is the region if it fits the cap.
        if (leftAnchor.isEmpty() && rightAnchor.isEmpty()) {
            return if (fieldText.length <= maxEditedLength) {
                VoiceEditRegion(fieldText, VoiceEditRegionMethod.WHOLE_FIELD)
            } else {
                null
            }
        }

        val leftIndex = fieldText.uniqueIndexOf(leftAnchor)
        val rightIndex = fieldText.uniqueIndexOf(rightAnchor)
        // A required anchor that is absent or ambiguous gives no region rather than a guess.
        if ((leftAnchor.isNotEmpty() && leftIndex < 0) || (rightAnchor.isNotEmpty() && rightIndex < 0)) {
            return null
        }

        val start = if (leftAnchor.isEmpty()) 0 else leftIndex + leftAnchor.length
        val end = if (rightAnchor.isEmpty()) fieldText.length else rightIndex
        // end below start means the anchors overlap or appear in the wrong order.
        if (end < start || end - start > maxEditedLength) return null

        val method = if (leftAnchor.isNotEmpty() && rightAnchor.isNotEmpty()) {
            VoiceEditRegionMethod.BOTH_ANCHORS
        } else {
            VoiceEditRegionMethod.ONE_SIDED_ANCHOR
        }
        return VoiceEditRegion(fieldText.substring(start, end), method)
    }

    /**
     * Returns -1 for an empty, missing or repeated anchor; the second search starts one past the
     * first hit, so overlapping hits count, e.g. "aa" in "aaa".
     */
    private fun String.uniqueIndexOf(anchor: String): Int {
        if (anchor.isEmpty()) return -1
        val first = indexOf(anchor)
        if (first < 0) return -1
        return if (indexOf(anchor, startIndex = first + 1) < 0) first else -1
    }
}
