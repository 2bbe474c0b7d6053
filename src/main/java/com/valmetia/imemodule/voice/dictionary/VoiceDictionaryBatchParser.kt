/*
 * Splits raw text into dictionary words at commas and semicolons (Latin, full-width and
 * ideographic), tabs and line breaks. Each piece is NFKC-normalized, stripped of surrounding
 * quotes and whitespace-collapsed, then marked invalid if it exceeds MAX_UNITS units. A Han
 * character counts as one unit, and so does a run of ASCII word characters. Valid words are
 * deduplicated case-insensitively, keeping the first spelling seen.
 */
package com.valmetia.imemodule.voice.dictionary

import java.text.Normalizer

object VoiceDictionaryBatchParser {
    const val MAX_UNITS: Int = 6

    private val delimiter = Regex("[、,，;；\\r\\n\\t]")
    private val surroundingQuotes = Regex("^['\"“”‘’]+|['\"“”‘’]+$")

    fun parse(rawText: String): VoiceDictionaryBatchParseResult {
        // The flag is checked on the raw text, so ",," sets it even though it yields no tokens.
        val hasDelimiter = delimiter.containsMatchIn(rawText)
        val tokens = rawText.split(delimiter)
            .map(::normalize)
            .filter(String::isNotEmpty)
            .map { word ->
                VoiceDictionaryBatchToken(
                    value = word,
                    valid = countUnits(word) <= MAX_UNITS,
                )
            }
        val seen = linkedSetOf<String>()
        val words = tokens.asSequence()
            .filter { token -> token.valid }
            .map { token -> token.value }
            .filter { value -> seen.add(value.lowercase()) }
            .toList()
        return VoiceDictionaryBatchParseResult(
            tokens = tokens,
            words = words,
            invalidCount = tokens.count { token -> !token.valid },
            hasDelimiter = hasDelimiter,
        )
    }

    internal fun normalize(value: String): String {
        return Normalizer.normalize(value, Normalizer.Form.NFKC)
            .trim()
            .replace(surroundingQuotes, "")
            .replace(Regex("\\s+"), " ")
    }

    /**
     * Example: "深度learning v2.0" counts 4 units: two Han characters, "learning" and "v2.0". Spaces
     * and other symbols add nothing.
     */
    internal fun countUnits(rawWord: String): Int {
        val word = normalize(rawWord)
        var units = 0
        var index = 0
        while (index < word.length) {
            when {
                isHan(word[index]) -> {
                    units += 1
                    index += 1
                }
                isAsciiLetterOrDigit(word[index]) -> {
                    units += 1
                    index += 1
                    while (index < word.length && isEnglishTokenCharacter(word[index])) {
                        index += 1
                    }
                }
                else -> index += 1
            }
        }
        return units
    }

    private fun isHan(value: Char): Boolean {
        // The range runs from CJK Extension A through the basic unified ideographs. Supplementary
        // ideographs arrive as surrogate pairs and count zero units.
        return value.code in 0x3400..0x9FFF
    }

    private fun isAsciiLetterOrDigit(value: Char): Boolean {
        return value in 'A'..'Z' || value in 'a'..'z' || value in '0'..'9'
    }

    private fun isEnglishTokenCharacter(value: Char): Boolean {
        // These characters continue a run but cannot start one, so "don't" and "v1.2" are one unit
        // each.
        return isAsciiLetterOrDigit(value) || value == '.' || value == '_' || value == '\'' || value == '-'
    }
}
