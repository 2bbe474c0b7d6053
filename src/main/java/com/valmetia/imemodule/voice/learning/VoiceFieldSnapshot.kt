/*
 * Holds a field's text, selection bounds and start offset, and can strip an uncommitted
 * composition that sits just before a collapsed caret.
 */
package com.valmetia.imemodule.voice.learning

data class VoiceFieldSnapshot(
    val text: String,
    val selectionStart: Int,
    val selectionEnd: Int,
    val startOffset: Int = 0,
) {
    /**
     * Both bounds may equal text.length, so a caret at the very end counts as valid.
     */
    val isValid: Boolean
        get() =
            startOffset >= 0 &&
                selectionStart in 0..text.length &&
                selectionEnd in 0..text.length

    /**
     * Example: text "hello wor", caret 9, composition "wor" gives committedStart 6, text "hello "
     * and caret 6. A selection range, an empty composition, or a composition that does not match
     * the text ending at the caret returns the snapshot unchanged.
     */
    fun withoutActiveComposition(activeComposition: String?): VoiceFieldSnapshot {
        val composition = activeComposition.orEmpty()
        if (composition.isEmpty() || selectionStart != selectionEnd) {
            return this
        }
        val committedEnd = selectionStart
        val committedStart = committedEnd - composition.length
        if (
            committedStart < 0 ||
            !text.regionMatches(committedStart, composition, 0, composition.length)
        ) {
            return this
        }
        return copy(
            text = text.removeRange(committedStart, committedEnd),
            selectionStart = committedStart,
            selectionEnd = committedStart,
        )
    }
}
