/*
 * Turns the trailing run of lowercase letters in a composition into a 26-slot distribution over
 * the next letter. It finds the unfinished syllable by splitting that run into complete syllables.
 * It then looks up the leftover suffix in a lazily built index that maps every syllable prefix to
 * normalised counts of the letters that follow it. Each call returns a fresh copy, so callers
 * cannot alter the index, and an input with no legal continuation gets all zeros.
 */
package com.valmetia.inputmethod.engine

import com.valmetia.imemodule.keyboard.KeyProbabilitySnapshot
import com.valmetia.inputmethod.util.T9PinYinUtils

/**
 * A current syllable prefix receives probability mass only for legal
 * one-character continuations.
 */
internal class PinyinNextKeyPosteriorCalculator(
    private val syllables: Set<String> = T9PinYinUtils.validPinyinSyllables(),
) {
    /**
     * Limits how far back segmentation looks; an empty syllable set gives 0.
     */
    private val maxSyllableLength = syllables.maxOfOrNull { it.length } ?: 0
    private val probabilitiesByPrefix: Map<String, FloatArray> by lazy { buildPrefixIndex() }

    fun calculate(compositionRevision: Long, composition: String): KeyProbabilitySnapshot {
        val stableRawPrefix = trailingAsciiLetters(composition)
        // Only the current syllable can influence next-letter probabilities.
        val currentPrefix = currentSyllablePrefix(stableRawPrefix)
        val probabilities = currentPrefix?.let { probabilitiesByPrefix[it]?.copyOf() } ?: FloatArray(26)
        return KeyProbabilitySnapshot(compositionRevision, probabilities)
    }

    private fun currentSyllablePrefix(input: String): String? {
        // Runs longer than 64 letters get no prefix, so the snapshot is all zeros.
        if (input.length > 64) return null
        // A run that is itself a known prefix, including the empty string, is used whole without
        // segmentation.
        if (input in probabilitiesByPrefix) return input

        // reachable[i] is true when the first i letters split exactly into complete syllables;
        // only windows up to maxSyllableLength long are tried.
        val reachable = BooleanArray(input.length + 1).also { it[0] = true }
        for (end in 1..input.length) {
            val earliestStart = (end - maxSyllableLength).coerceAtLeast(0)
            for (start in earliestStart until end) {
                if (reachable[start] && syllables.contains(input.substring(start, end))) {
                    reachable[end] = true
                    break
                }
            }
        }
        // Starts are tried from the front, so the longest suffix that follows a full segmentation
        // and is a known prefix wins; start == length yields the empty suffix, giving first-letter
        // odds right after a complete syllable.
        val earliestCurrentStart = (input.length - maxSyllableLength).coerceAtLeast(0)
        for (start in earliestCurrentStart..input.length) {
            if (!reachable[start]) continue
            val suffix = input.substring(start)
            if (probabilitiesByPrefix.containsKey(suffix)) return suffix
        }
        return null
    }

    /**
     * Counts the letter that follows each proper prefix of each syllable, then divides each row by
     * its sum; a prefix followed by 'a' in three syllables and 'n' in one gets 0.75 and 0.25.
     */
    private fun buildPrefixIndex(): Map<String, FloatArray> {
        val counts = HashMap<String, FloatArray>()
        syllables.forEach { syllable ->
            for (index in 0 until syllable.length) {
                val prefix = syllable.substring(0, index)
                val nextLetter = syllable[index]
                if (nextLetter in 'a'..'z') {
                    counts.getOrPut(prefix) { FloatArray(26) }[nextLetter - 'a']++
                }
            }
        }
        return counts.mapValues { (_, values) ->
            val total = values.sum()
            if (total > 0f) FloatArray(26) { values[it] / total } else values
        }
    }

    /**
     * Scans back from the end and stops at the first character outside 'a'..'z', so "ni hao"
     * yields "hao".
     */
    private fun trailingAsciiLetters(value: String): String {
        var start = value.length
        while (start > 0 && value[start - 1] in 'a'..'z') start--
        return value.substring(start)
    }
}
