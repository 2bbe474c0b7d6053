package com.valmetia.imemodule.voice.learning

/**
 * Follows the user's edits to one inserted voice hypothesis in one editor. Offsets are absolute
 * editor positions, and the voice text always spans voiceStart until voiceEnd.
 */
internal class VoiceImeEditTracker {
    private var session: Session? = null

    fun start(editorKey: String, hypothesisText: String, voiceStart: Int) {
        // An empty hypothesis or a negative start leaves no session and drops any earlier one.
        if (hypothesisText.isEmpty() || voiceStart < 0) {
            session = null
            return
        }
        session = Session(
            editorKey = editorKey,
            originalText = hypothesisText,
            workingText = hypothesisText,
            voiceStart = voiceStart,
            selectionStart = voiceStart + hypothesisText.length,
            selectionEnd = voiceStart + hypothesisText.length
        )
    }

    fun clear() {
        session = null
    }

    fun isActiveFor(editorKey: String): Boolean = session?.editorKey == editorKey

    fun diagnosticState(editorKey: String): DiagnosticState? {
        return session
            ?.takeIf { it.editorKey == editorKey }
            ?.let { active ->
                DiagnosticState(
                    voiceStart = active.voiceStart,
                    voiceEnd = active.voiceEnd,
                    selectionStart = active.selectionStart,
                    selectionEnd = active.selectionEnd
                )
            }
    }

    fun onSelectionChanged(editorKey: String, start: Int, end: Int) {
        val active = session?.takeIf { it.editorKey == editorKey } ?: return
        if (start < 0 || end < 0) return
        active.selectionStart = minOf(start, end)
        active.selectionEnd = maxOf(start, end)
        // A selection entirely outside the voice text cancels pending replacement and composing.
        if (active.selectionEnd < active.voiceStart || active.selectionStart > active.voiceEnd) {
            active.pendingReplacement = false
            active.composingRange = null
        }
    }

    // Locates the selected text inside the voice text; only a single unambiguous match updates the selection.
    fun onEditorContext(editorKey: String, beforeCursor: String, selectedText: String, afterCursor: String): Boolean {
        val active = session?.takeIf { it.editorKey == editorKey } ?: return false
        if (selectedText.length > active.workingText.length) return false
        // Every candidate offset needs the context around it to match the rest of the voice text.
        // For "ab ab" with "ab" selected, offset 0 needs afterCursor to start with " ab", and
        // offset 3 needs beforeCursor to end with "ab ".
        val matches = (0..active.workingText.length - selectedText.length).filter { localStart ->
            val localEnd = localStart + selectedText.length
            active.workingText.regionMatches(localStart, selectedText, 0, selectedText.length, ignoreCase = false) &&
                beforeCursor.endsWith(active.workingText.substring(0, localStart)) &&
                afterCursor.startsWith(active.workingText.substring(localEnd))
        }
        // No match or several matches leave the selection unchanged.
        if (matches.size != 1) return false
        val absoluteStart = active.voiceStart + matches.single()
        active.selectionStart = absoluteStart
        active.selectionEnd = absoluteStart + selectedText.length
        return true
    }

    fun onDeleteBeforeCursor(editorKey: String, length: Int): String? {
        if (length <= 0) return null
        val active = session?.takeIf { it.editorKey == editorKey } ?: return null
        // A non-empty composing span is deleted whole, whatever the length.
        active.composingRange?.let { composing ->
            if (!composing.isEmpty) {
                if (!active.replace(composing.first, composing.lastExclusive, "")) return null
                active.composingRange = null
                active.pendingReplacement = true
                return active.editedText()
            }
            active.composingRange = null
        }

        val start = if (active.selectionStart != active.selectionEnd) {
            active.selectionStart
        } else {
            active.selectionStart - length
        }
        val end = active.selectionEnd
        // Deletions reaching outside the voice text are ignored.
        if (start == end || start < active.voiceStart || end > active.voiceEnd) return null
        if (!active.replace(start, end, "")) return null
        active.pendingReplacement = true
        return active.editedText()
    }

    fun onSetComposingText(editorKey: String, text: String): Boolean {
        val active = session?.takeIf { it.editorKey == editorKey } ?: return false
        if (text.isEmpty()) {
            val composing = active.composingRange ?: return false
            active.composingRange = null
            if (composing.isEmpty) return false
            if (!active.replace(composing.first, composing.lastExclusive, "")) return false
            active.pendingReplacement = true
            return true
        }
        val replacement = active.composingRange ?: active.replacementRange() ?: return false
        if (!active.replace(replacement.first, replacement.lastExclusive, text)) return false
        // The composing range now covers the new text, so the next update replaces it.
        active.composingRange = TextRange(replacement.first, replacement.first + text.length)
        return true
    }

    fun onFinishComposingText(editorKey: String): String? {
        val active = session?.takeIf { it.editorKey == editorKey } ?: return null
        if (active.composingRange == null) return null
        active.composingRange = null
        active.pendingReplacement = false
        return active.editedText()
    }

    fun onCommitText(editorKey: String, text: String): String? {
        val active = session?.takeIf { it.editorKey == editorKey } ?: return null
        val replacement = active.composingRange ?: active.replacementRange() ?: return null
        if (!active.replace(replacement.first, replacement.lastExclusive, text)) return null
        active.composingRange = null
        active.pendingReplacement = false
        return active.editedText()
    }

    internal fun currentVoiceText(): String? = session?.workingText

    data class DiagnosticState(
        val voiceStart: Int,
        val voiceEnd: Int,
        val selectionStart: Int,
        val selectionEnd: Int
    )

    private data class Session(
        val editorKey: String,
        val originalText: String,
        var workingText: String,
        val voiceStart: Int,
        var selectionStart: Int,
        var selectionEnd: Int,
        var composingRange: TextRange? = null,
        var pendingReplacement: Boolean = false
    ) {
        /**
         * This moves as edits change the working text's length.
         */
        val voiceEnd: Int get() = voiceStart + workingText.length

        fun replacementRange(): TextRange? = when {
            selectionStart < voiceStart || selectionEnd > voiceEnd -> null
            selectionStart != selectionEnd -> TextRange(selectionStart, selectionEnd)
            // A collapsed cursor strictly inside the voice text is always an insertion point. At
            // either boundary it counts only right after a deletion, so typing next to the text
            // isn't tracked.
            selectionStart > voiceStart && selectionStart < voiceEnd -> TextRange(selectionStart, selectionStart)
            pendingReplacement && selectionStart in voiceStart..voiceEnd -> TextRange(selectionStart, selectionStart)
            else -> null
        }

        fun replace(start: Int, end: Int, text: String): Boolean {
            if (start < voiceStart || end < start || end > voiceEnd) return false
            val localStart = start - voiceStart
            val localEnd = end - voiceStart
            workingText = workingText.replaceRange(localStart, localEnd, text)
            // The cursor collapses after the inserted text.
            selectionStart = start + text.length
            selectionEnd = selectionStart
            return true
        }

        /**
         * This is null when the edits restore the original text.
         */
        fun editedText(): String? = workingText.takeIf { it != originalText }
    }

    private data class TextRange(val first: Int, val lastExclusive: Int) {
        val isEmpty: Boolean get() = first == lastExclusive
    }
}
