/*
 * Rewrites text with correction pairs. Each pair is normalized by VoiceCorrectionPairCodec, kept
 * once per source, and applied longest source first, each working on the output of the ones
 * before. A source made of several all-Han parts, with an all-Han target, matches Han runs of the
 * same lengths with any separators between, but only when their pinyin from VoiceDictionaryMatcher
 * equals the source's. Other pairs replace their literal occurrences. Returns the final text and
 * the total replacement count.
 */
package com.valmetia.imemodule.voice.dictionary

import com.valmetia.imemodule.voice.learning.VoiceCorrectionPair

object VoiceCorrectionMapper {

    private val flexiblePhraseSeparator = Regex("[\\s,，、;；]+")
    /**
     * Same separator class as above but with *, so the source "你好，世界" gives two 2-Han runs that
     * also match "你好世界" or "你好 世界".
     */
    private const val FLEXIBLE_SEPARATOR_PATTERN = "[\\s,，、;；]*"

    fun apply(
        text: String,
        pairs: List<VoiceCorrectionPair>,
    ): VoiceCorrectionMappingResult {
        if (text.isEmpty() || pairs.isEmpty()) {
            return VoiceCorrectionMappingResult(text = text, replacementCount = 0)
        }

        // distinctBy keeps the first pair for each normalized source, so earlier entries win over
        // later duplicates.
        val normalizedPairs = pairs
            .mapNotNull(VoiceCorrectionPairCodec::normalize)
            .distinctBy(VoiceCorrectionPair::source)
            .sortedByDescending { it.source.length }

        if (normalizedPairs.isEmpty()) {
            return VoiceCorrectionMappingResult(text = text, replacementCount = 0)
        }

        var output = text
        var replacementCount = 0

        normalizedPairs.forEach { pair ->
            val phraseParts = pair.source
                .split(flexiblePhraseSeparator)
                .filter(String::isNotEmpty)
            // A single part has no separators to relax, so such pairs fall through to literal
            // replacement.
            val canNormalizePhraseFormatting = phraseParts.size > 1 &&
                phraseParts.all { part -> part.all(::isHan) } &&
                pair.target.all(::isHan)

            if (canNormalizePhraseFormatting) {
                // Match Han runs of the same lengths with any separators in between,
                // and only replace when their pinyin matches the source phrase.
                val pattern = phraseParts.joinToString(
                    separator = FLEXIBLE_SEPARATOR_PATTERN,
                    transform = { """\p{IsHan}{${it.length}}""" },
                )
                val expectedPinyin = VoiceDictionaryMatcher.pinyinSyllables(pair.source)
                    .map(VoiceDictionaryMatcher::normalizeNearPinyin)
                val regex = Regex(pattern)
                var matchFrom = 0
                while (matchFrom <= output.length) {
                    val match = regex.find(output, matchFrom) ?: break
                    val actualPinyin = VoiceDictionaryMatcher.pinyinSyllables(match.value)
                        .map(VoiceDictionaryMatcher::normalizeNearPinyin)
                    // An empty expected pinyin list never counts as a match, so nothing is
                    // replaced.
                    if (expectedPinyin.isNotEmpty() && actualPinyin == expectedPinyin) {
                        output = output.replaceRange(match.range.first, match.range.last + 1, pair.target)
                        replacementCount += 1
                        // Resuming after the inserted target keeps the replacement from being
                        // matched again.
                        matchFrom = match.range.first + pair.target.length
                    } else {
                        // On a pinyin mismatch, step one code point so a surrogate pair is not
                        // split.
                        matchFrom = match.range.first +
                            Character.charCount(output.codePointAt(match.range.first))
                    }
                }
            } else {
                var searchFrom = 0
                while (searchFrom <= output.length - pair.source.length) {
                    val index = output.indexOf(pair.source, searchFrom)
                    if (index < 0) {
                        break
                    }
                    output = output.replaceRange(index, index + pair.source.length, pair.target)
                    replacementCount += 1
                    // Skipping past the target stops a target that contains the source from
                    // looping; for example, "ab"→"abc" in "xab" resumes at index 4.
                    searchFrom = index + pair.target.length
                }
            }
        }

        return VoiceCorrectionMappingResult(text = output, replacementCount = replacementCount)
    }

    private fun isHan(char: Char): Boolean =
        Character.UnicodeScript.of(char.code) == Character.UnicodeScript.HAN
}
