/*
 * Computes a word error rate between a recognized hypothesis and a reference sentence. Both texts
 * are tokenized, out-of-range token counts are rejected with null, and a two-row edit-distance
 * table over the tokens yields the substitution, deletion and insertion counts packed into a
 * VoiceWerResult.
 */
package com.valmetia.imemodule.voice.learning

import java.text.Normalizer
import java.util.Locale

object VoiceWerCalculator {
    const val ALGORITHM_VERSION = "mixed_token_wer_v1"
    const val MAX_TOKEN_COUNT = 2048

    /**
     * An empty reference gives null, while an empty hypothesis scores every reference token as a
     * deletion (wer 1.0). The rate can exceed 1: hypothesis "a b c" against reference "a" costs
     * two insertions, so wer is 2.0.
     */
    fun calculate(hypothesisText: String, referenceText: String): VoiceWerResult? {
        val hypothesisTokens = tokenize(hypothesisText)
        val referenceTokens = tokenize(referenceText)
        if (hypothesisTokens.size > MAX_TOKEN_COUNT ||
            referenceTokens.size !in 1..MAX_TOKEN_COUNT) {
            return null
        }

        val result = calculateEdits(hypothesisTokens, referenceTokens)
        return VoiceWerResult(
            substitutionCount = result.substitutions,
            deletionCount = result.deletions,
            insertionCount = result.insertions,
            referenceTokenCount = referenceTokens.size,
            editDistance = result.cost,
            wer = String.format(Locale.ROOT, "%.6f", result.cost.toDouble() / referenceTokens.size)
                .toDouble(),
        )
    }

    /**
     * Any code point that is neither a letter nor a digit ends the current token and is dropped.
     */
    internal fun tokenize(value: String): List<String> {
        // Normalize the sentence before segmentation so width/case variants map to one token.
        val normalized = Normalizer.normalize(value, Normalizer.Form.NFKC).lowercase(Locale.ROOT)
        val tokens = mutableListOf<String>()
        val buffer = StringBuilder()
        var bufferType = BufferType.NONE

        fun flush() {
            if (buffer.isNotEmpty()) tokens.add(buffer.toString())
            buffer.clear()
            bufferType = BufferType.NONE
        }

        normalized.codePoints().forEach { codePoint ->
            when {
                // Each Han character is an independent token.
                Character.UnicodeScript.of(codePoint) == Character.UnicodeScript.HAN -> {
                    flush()
                    tokens.add(String(Character.toChars(codePoint)))
                }
                // Latin letters and Arabic digits form tokens.
                codePoint in 'a'.code..'z'.code || codePoint in '0'.code..'9'.code -> {
                    if (bufferType != BufferType.ALPHANUMERIC) flush()
                    buffer.appendCodePoint(codePoint)
                    bufferType = BufferType.ALPHANUMERIC
                }
                // Other Unicode letters and digits form continuous tokens.
                Character.isLetterOrDigit(codePoint) -> {
                    // A change of type ends the token, so "café" splits into "caf" and "é".
                    if (bufferType != BufferType.OTHER_TEXT) flush()
                    buffer.appendCodePoint(codePoint)
                    bufferType = BufferType.OTHER_TEXT
                }
                else -> flush()
            }
        }
        flush()
        return tokens
    }

    // Token-level edit distance; on equal cost the path with fewer substitutions wins.
    private fun calculateEdits(hypothesis: List<String>, reference: List<String>): EditCounts {
        // Rows follow hypothesis tokens and columns follow reference tokens. Row 0 is an empty
        // hypothesis, so column j costs j deletions.
        var previous = Array(reference.size + 1) { column ->
            EditCounts(cost = column, substitutions = 0, deletions = column, insertions = 0)
        }

        for (row in 1..hypothesis.size) {
            val current = Array(reference.size + 1) { EditCounts(0, 0, 0, 0) }
            // With no reference token consumed, every hypothesis token so far is an insertion.
            current[0] = EditCounts(cost = row, substitutions = 0, deletions = 0, insertions = row)
            for (column in 1..reference.size) {
                val substitutionCost = if (hypothesis[row - 1] == reference[column - 1]) 0 else 1
                val substitution = previous[column - 1].copy(
                    cost = previous[column - 1].cost + substitutionCost,
                    substitutions = previous[column - 1].substitutions + substitutionCost,
                )
                // A reference token passed without a hypothesis token is a deletion.
                val deletion = current[column - 1].copy(
                    cost = current[column - 1].cost + 1,
                    deletions = current[column - 1].deletions + 1,
                )
                // A hypothesis token with no reference token is an insertion.
                val insertion = previous[column].copy(
                    cost = previous[column].cost + 1,
                    insertions = previous[column].insertions + 1,
                )
                // On a full tie minWith keeps the earliest candidate, so substitution beats
                // deletion and deletion beats insertion.
                current[column] = listOf(substitution, deletion, insertion)
                    .minWith(compareBy<EditCounts> { it.cost }.thenBy { it.substitutions })
            }
            previous = current
        }
        // With an empty hypothesis the loop never runs, and this returns the all-deletion initial
        // cell.
        return previous.last()
    }

    private enum class BufferType { NONE, ALPHANUMERIC, OTHER_TEXT }

    /**
     * These are running totals along the chosen path, and cost always equals the sum of the three
     * counts.
     */
    private data class EditCounts(
        val cost: Int,
        val substitutions: Int,
        val deletions: Int,
        val insertions: Int,
    )
}
