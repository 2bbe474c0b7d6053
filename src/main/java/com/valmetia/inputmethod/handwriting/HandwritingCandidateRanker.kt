/*
 * Reorders hanzi lookup matches by mixing their shape score with character frequency, but only
 * among matches whose shape score is close to the best one. Frequencies come from a binary table
 * read by load, or from an empty map in NONE, which leaves scores unchanged.
 */
package com.valmetia.inputmethod.handwriting

import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.InputStream
import kotlin.math.abs
import kotlin.math.ln

class HandwritingCandidateRanker(
    private val characterFrequencies: Map<Char, Int>
) {
    /**
     * Treats the first match as the best, so matches are expected in descending shape score; lists
     * of zero or one match come back as they are.
     */
    fun rank(matches: List<HanziLookupRecognizer.Match>): List<HanziLookupRecognizer.Match> {
        if (matches.size < 2) {
            return matches
        }
        // Only the leading matches whose shape score is close to the best one are re-ranked by frequency.
        val bestShapeScore = matches.first().score
        // The window is a tenth of the best score's magnitude: with a best score of 80, matches
        // scoring 72 or more stay eligible.
        val shapeWindow = abs(bestShapeScore) * SHAPE_SCORE_WINDOW_RATIO
        // Finds the first match outside the window; when none is outside, all matches are
        // eligible.
        val eligibleCount = matches.indexOfFirst { match ->
            bestShapeScore - match.score > shapeWindow
        }.let { firstOutside -> if (firstOutside < 0) matches.size else firstOutside }
        // A single eligible match has nothing to be swapped with.
        if (eligibleCount < 2) {
            return matches
        }

        val frequencyRanked = matches
            .take(eligibleCount)
            .sortedWith(
                compareByDescending<HanziLookupRecognizer.Match> { match ->
                    combinedScore(match)
                }.thenByDescending { match -> match.score }
            )
        // Matches beyond the window keep their original order after the re-ranked head.
        return frequencyRanked + matches.drop(eligibleCount)
    }

    private fun combinedScore(match: HanziLookupRecognizer.Match): Float {
        val frequency = characterFrequencies[match.hanzi] ?: 0
        // Adding one keeps unknown characters at ln(1) = 0. Example: score 79.5 with frequency
        // 1000 gives about 79.5 + 6.91 × 0.12 ≈ 80.33, which outranks a score of 80 with frequency
        // 0.
        return match.score + ln(frequency + 1f) * FREQUENCY_SCORE_WEIGHT
    }

    companion object {
        /**
         * Ranker with no frequencies: every bonus is zero, so eligible matches sort by shape score
         * alone.
         */
        val NONE = HandwritingCandidateRanker(emptyMap())

        fun load(input: InputStream): HandwritingCandidateRanker {
            val source = if (input is BufferedInputStream) input else BufferedInputStream(input)
            val data = DataInputStream(source)
            // The stream holds a big-endian 4-byte count, then for each entry a 2-byte char and a
            // 4-byte frequency; the stream is left open.
            val count = data.readInt()
            // A negative or oversized count, or a negative frequency, makes load throw
            // IllegalArgumentException; a repeated char keeps its last frequency.
            require(count in 0..MAX_CHARACTER_COUNT) { "Invalid handwriting frequency count: $count" }
            val frequencies = HashMap<Char, Int>(count)
            repeat(count) {
                val character = data.readChar()
                val frequency = data.readInt()
                require(frequency >= 0) { "Invalid handwriting frequency for $character: $frequency" }
                frequencies[character] = frequency
            }
            return HandwritingCandidateRanker(frequencies)
        }

        private const val MAX_CHARACTER_COUNT = 100_000
        private const val SHAPE_SCORE_WINDOW_RATIO = 0.1f
        private const val FREQUENCY_SCORE_WEIGHT = 0.12f
    }
}
