/*
 * Selects a case-insensitively deduplicated list of hotwords within a token budget, taking recent
 * user words before built-in ones. Each word is trimmed, has its whitespace collapsed and is
 * costed by estimateTokens before being added.
 */
package com.valmetia.imemodule.voice.dictionary

import java.util.Locale

object VoiceHotwordSelector {
    const val TARGET_TOKENS = 135
    const val MAX_TOKENS = 150

    fun select(
        recentUserWords: List<String>,
        builtInWords: List<String>,
        targetTokens: Int = TARGET_TOKENS,
        maxTokens: Int = MAX_TOKENS,
    ): List<String> {
        // Clamps both limits, so a max of 500 becomes 150 and a target of 200 then becomes 150.
        val effectiveMax = maxTokens.coerceIn(1, MAX_TOKENS)
        val effectiveTarget = targetTokens.coerceIn(1, effectiveMax)
        var totalTokens = 0
        val selected = mutableListOf<String>()
        val seen = linkedSetOf<String>()

        fun append(words: List<String>) {
            for (rawWord in words) {
                // The target is checked only before a word is added, so the total may pass the
                // target but never the max: at 134 tokens a 10-token word brings it to 144, and
                // the loop then stops.
                if (totalTokens >= effectiveTarget) return
                val word = normalize(rawWord)
                val key = word.lowercase(Locale.ROOT)
                if (word.isEmpty() || !seen.add(key)) continue
                val estimated = estimateTokens(word)
                // A word that would pass the max is skipped rather than ending the loop, so
                // cheaper later words can still fill the budget.
                if (totalTokens + estimated > effectiveMax) {
                    seen.remove(key)
                    continue
                }
                selected += word
                totalTokens += estimated
            }
        }

        append(recentUserWords)
        append(builtInWords)
        return selected
    }

    /**
     * Rough token estimate: one per Han character, one per four letters/digits
     * in a run, at least one, plus one for the separator.
     */
    fun estimateTokens(rawValue: String): Int {
        val value = normalize(rawValue)
        if (value.isEmpty()) return 0

        var score = 0
        val codePoints = value.codePoints().toArray()
        var i = 0
        while (i < codePoints.size) {
            val cp = codePoints[i]
            when {
                Character.UnicodeScript.of(cp) == Character.UnicodeScript.HAN -> {
                    score += 1
                    i += 1
                }
                Character.isLetterOrDigit(cp) -> {
                    var length = 0
                    while (i < codePoints.size) {
                        val next = codePoints[i]
                        // A run ends at a character that is not a letter or digit, or at a Han
                        // character, which is counted on its own.
                        if (!Character.isLetterOrDigit(next) || Character.UnicodeScript.of(next) == Character.UnicodeScript.HAN) {
                            break
                        }
                        length += 1
                        i += 1
                    }
                    // A run of 5 letters costs 2 tokens and a run of 8 costs 2.
                    score += kotlin.math.ceil(length / 4.0).toInt()
                }
                else -> i += 1
            }
        }
        // "你好 world" scores 2 + 2 = 4 and returns 5, while "!!" scores 0 and still returns 2.
        return maxOf(1, score) + 1
    }

    internal fun normalize(value: String): String = value.trim().replace(Regex("\\s+"), " ")
}
