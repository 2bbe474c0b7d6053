/*
 * Learns dictionary corrections from a user's edit of recognised voice text by comparing the
 * original and edited strings and proposing source-to-target pairs. Both strings are
 * NFKC-normalised first. Han changes are found either per character across punctuation-split runs
 * or as one changed span between a shared prefix and suffix. Whitespace-separated words are
 * aligned with a longest-common-subsequence table. In extract and extractPairs every candidate
 * then passes a shape check, optional exclusion of known targets, de-duplication and a pinyin or
 * English sound-alike test. The object keeps no state between calls; only fixed regexes and limits
 * are shared.
 */
package com.valmetia.imemodule.voice.learning

import com.valmetia.imemodule.voice.dictionary.VoiceDictionaryMatcher
import java.text.Normalizer
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

internal object VoiceCorrectionLearner {
    /**
     * Result of findSubstitutions: each replaced run of words as original text to edited text,
     * plus the number of words that matched case-insensitively.
     */
    private data class Alignment(
        val substitutions: List<Pair<String, String>>,
        val lcsLength: Int,
    )

    /**
     * Returns only target strings and drops any target whose lower-cased form is already among the
     * lower-cased dictionary entries.
     */
    fun extract(
        originalText: String,
        editedText: String,
        existingDictionary: List<String>,
    ): List<String> = extractPairsInternal(
        originalText = originalText,
        editedText = editedText,
        existingDictionary = existingDictionary,
        excludeExistingTargets = true,
    ).map { it.target }

    /**
     * Same pipeline as extract, but existingDictionary has no effect on the result, and full
     * source and target pairs are returned.
     */
    fun extractPairs(
        originalText: String,
        editedText: String,
        existingDictionary: List<String>,
    ): List<VoiceCorrectionPair> = extractPairsInternal(
        originalText = originalText,
        editedText = editedText,
        existingDictionary = existingDictionary,
        excludeExistingTargets = false,
    )

    /**
     * Accepts the whole edit as one pair when punctuation or spacing changed. The Han count must
     * match, the non-Han characters must differ, and the edited text must be 4 to 16 Han
     * characters and nothing else. For example, four Han characters with a comma after the second,
     * edited to the same four without it, pass if semanticPairs holds at least two pairs. The Han
     * characters themselves are never compared, so they may differ too.
     */
    internal fun extractExactFormattingPair(
        originalText: String,
        editedText: String,
        semanticPairs: List<VoiceCorrectionPair>,
    ): VoiceCorrectionPair? {
        val original = normalizeComparison(originalText)
        val edited = normalizeComparison(editedText)
        if (semanticPairs.size < 2 || original.length > 40 || edited.length > 40) return null
        val originalHan = original.filter { it.isHan() }
        val editedHan = edited.filter { it.isHan() }
        if (originalHan.length != editedHan.length) return null
        val originalPosition = original.filterNot { it.isHan() }
        val editedPosition = edited.filterNot { it.isHan() }
        // Equal non-Han sequences mean no punctuation or spacing changed, so this is not a
        // formatting edit.
        if (originalPosition == editedPosition) return null
        if (!edited.all { it.isHan() } || edited.length !in 4..16) return null
        return VoiceCorrectionPair(original, edited)
    }

    /**
     * Treats the whole edit as one replacement when both sides differ, are the same length and are
     * 2 to 8 characters, all Han. The edited side must pass the shape check with the pure Han cap
     * raised from 4 to 8.
     */
    internal fun extractExplicitWholeReplacementPair(
        originalText: String,
        editedText: String,
    ): VoiceCorrectionPair? {
        val original = normalizeComparison(originalText)
        val edited = normalizeComparison(editedText)
        if (original == edited || original.length != edited.length || original.length !in 2..8) return null
        if (!original.all { it.isHan() } || !edited.all { it.isHan() }) return null
        if (!isSafeCandidate(edited, maxPureHanCodePoints = 8)) return null
        return VoiceCorrectionPair(original, edited)
    }

    private fun extractPairsInternal(
        originalText: String,
        editedText: String,
        existingDictionary: List<String>,
        excludeExistingTargets: Boolean,
    ): List<VoiceCorrectionPair> {
        val original = normalizeComparison(originalText)
        val edited = normalizeComparison(editedText)
        // Empty or unchanged text yields no pairs.
        if (original.isEmpty() || edited.isEmpty() || original == edited) return emptyList()
        val substitutions = mutableListOf<SubstitutionCandidate>()

        // Null means the separated path cannot handle the input, so the prefix/suffix path runs
        // instead. An empty list (Han unchanged) still skips that fallback.
        val separatedHanCorrections = separatedHanSubstitutions(original, edited)
        if (separatedHanCorrections != null) {
            substitutions += separatedHanCorrections
        } else {
            substitutions += localizedHanSubstitutions(original, edited).map { SubstitutionCandidate(it.first, it.second) }
        }

        val originalWords = tokenize(original)
        val editedWords = tokenize(edited)
        if (originalWords.isNotEmpty() && editedWords.isNotEmpty()) {
            val alignment = findSubstitutions(originalWords, editedWords)
            // Worked numbers for a long sample: 10 original words, 11 edited, 2 substitutions and
            // 8 matches give delta 0.1, changed 0.2 and unchanged 8/11 ≈ 0.73, which is accepted.
            // With four words or fewer, 2 against 3 words with one substitution gives 0.5 and 0.5,
            // which passes the looser short rule.
            val shortSample = max(originalWords.size, editedWords.size) <= 4
            val lengthDelta = abs(editedWords.size - originalWords.size).toDouble() / originalWords.size.coerceAtLeast(1)
            val changedRatio = alignment.substitutions.size.toDouble() / originalWords.size.coerceAtLeast(1)
            val unchangedRatio = alignment.lcsLength.toDouble() /
                max(originalWords.size, editedWords.size).coerceAtLeast(1)
            val acceptLongPhraseRewrite = lengthDelta <= 0.4 && changedRatio <= 0.35 && unchangedRatio >= 0.45
            val acceptShortPhraseRewrite = lengthDelta <= 1.0 && changedRatio <= 0.8
            if (if (shortSample) acceptShortPhraseRewrite else acceptLongPhraseRewrite) {
                substitutions += alignment.substitutions.map { SubstitutionCandidate(it.first, it.second) }
            }
        }

        // Dictionary membership is checked case-insensitively against the lower-cased target.
        val existing = existingDictionary.mapTo(mutableSetOf()) { it.lowercase(Locale.ROOT) }
        val seen = mutableSetOf<String>()
        val approved = mutableListOf<VoiceCorrectionPair>()
        for (substitution in substitutions) {
            val source = normalizeCandidate(substitution.source)
            val target = normalizeCandidate(substitution.target)
            val key = target.lowercase(Locale.ROOT)
            if (!isSafeCandidate(target, substitution.maxPureHanCodePoints)) continue
            if (excludeExistingTargets && key in existing) continue
            // De-duplication runs before the sound-alike test. A first candidate that fails that
            // test still blocks later candidates with the same lower-cased target.
            if (!seen.add(key)) continue
            // A Han target needs a Han source with matching pinyin. Any other target uses the
            // English comparison.
            val accepted = when {
                target.any { it.isHan() } -> source.any { it.isHan() } && isPinyinSimilar(source, target)
                else -> isEnglishSimilar(source, target)
            }
            if (accepted) approved += VoiceCorrectionPair(source, target)
        }
        return approved
    }

    internal fun isSafeCandidate(rawValue: String): Boolean =
        isSafeCandidate(rawValue, MAX_PURE_HAN_CODE_POINTS)

    /**
     * Shape check for a learned term. It allows 2 to 40 code points, no slash, at-sign, backslash
     * or line break, and at most four space-separated words. A term with no Han must be a plain
     * Latin phrase. A term with Han is capped at 8 code points and must avoid sentence
     * punctuation, listed filler words, particles and a pronoun at either end.
     */
    private fun isSafeCandidate(rawValue: String, maxPureHanCodePoints: Int): Boolean {
        val candidate = normalizeCandidate(rawValue)
        val codePoints = Character.codePointCount(candidate, 0, candidate.length)
        if (codePoints !in 2..MAX_GENERAL_CODE_POINTS) return false
        if (unsafeTerm.containsMatchIn(candidate)) return false
        // Runs of whitespace were collapsed by normalizeCandidate, so this counts words: five or
        // more are rejected.
        if (candidate.count { it.isWhitespace() } + 1 > MAX_ENGLISH_WORDS) return false
        if (candidate.none { it.isHan() }) return pureEnglishPhrase.matches(candidate)
        if (codePoints > MAX_HAN_TERM_CODE_POINTS) return false
        if (candidate.none { it.isLetter() } || sentencePunctuation.containsMatchIn(candidate)) return false
        // Only terms without any ASCII letter face the tighter pure Han cap; mixed Latin and Han
        // terms are bounded by the 8 limit alone.
        if (candidate.none { it.code in 65..90 || it.code in 97..122 } &&
            codePoints > maxPureHanCodePoints
        ) return false
        if (sentenceFragment.containsMatchIn(candidate) || sentenceParticle.containsMatchIn(candidate)) {
            return false
        }
        if (pronounEdge.containsMatchIn(candidate)) return false
        return true
    }

    /**
     * Handles edits that keep the Han character count and touch only Han characters and
     * punctuation. Each changed span becomes a candidate padded with unchanged neighbours from the
     * same original run. Any Latin letter or digit, or a count mismatch, returns null.
     */
    private fun separatedHanSubstitutions(
        original: String,
        edited: String,
    ): List<SubstitutionCandidate>? {
        if (original.any { !it.isHan() && it.isLetterOrDigit() }) return null
        if (edited.any { !it.isHan() && it.isLetterOrDigit() }) return null
        val originalHan = original.filter { it.isHan() }
        val editedHan = edited.filter { it.isHan() }
        if (originalHan.isEmpty() || originalHan.length != editedHan.length) return null
        if (originalHan == editedHan) return emptyList()

        val changedRanges = mutableListOf<IntRange>()
        var index = 0
        // Collects maximal spans of differing positions in the Han-only strings. For example,
        // "ABCDE" against "AXCYE" gives ranges 1..1 and 3..3.
        while (index < originalHan.length) {
            if (originalHan[index] == editedHan[index]) {
                index++
                continue
            }
            val start = index
            while (index < originalHan.length && originalHan[index] != editedHan[index]) index++
            changedRanges += start until index
        }
        val originalPosition = original.filterNot { it.isHan() }
        val editedPosition = edited.filterNot { it.isHan() }
        val changesPosition = originalPosition != editedPosition
        // A single changed span with unchanged punctuation is left to localizedHanSubstitutions.
        if (changedRanges.size < 2 && !changesPosition) return null

        // Maps each Han run of the original, split by non-Han characters, onto indexes in the
        // Han-only string. This lets a change be tied to its run.
        val runs = mutableListOf<HanRun>()
        var compactIndex = 0
        var displayIndex = 0
        while (displayIndex < original.length) {
            if (!original[displayIndex].isHan()) {
                displayIndex++
                continue
            }
            val start = compactIndex
            while (displayIndex < original.length && original[displayIndex].isHan()) {
                compactIndex++
                displayIndex++
            }
            runs += HanRun(start, compactIndex)
        }

        val substitutions = mutableListOf<SubstitutionCandidate>()
        for (range in changedRanges) {
            val changedStart = range.first
            val changedEndExclusive = range.last + 1
            // A change that crosses a punctuation boundary in the original aborts the whole method
            // with null.
            val run = runs.firstOrNull { changedStart >= it.start && changedEndExclusive <= it.end }
                ?: return null
            val isSingleCharacterCorrection = changedEndExclusive - changedStart == 1
            // Window sizes are up to 4 characters for a single-character change and up to 5
            // otherwise, clipped to the run. For a run 0..6 with a change at 2..3, the size is 4:
            // the start goes from -1 to 0 and the end to max(3, 4) = 4, giving window 0..4. A
            // change at 5..6 instead gives window 2..6.
            val maximumContextSize = if (isSingleCharacterCorrection) {
                4
            } else {
                MAX_CONTEXTUAL_HAN_CODE_POINTS
            }
            val veryShortRunLength = min(maximumContextSize, run.end - run.start)
            val windowStart = if (isSingleCharacterCorrection) {
                (changedEndExclusive - veryShortRunLength)
                    .coerceAtLeast(run.start)
                    .coerceAtMost(run.end - veryShortRunLength)
            } else {
                // For a multi-character change the window sits at the run end or run start when
                // the change touches it. Otherwise it starts two characters before the change. For
                // example, run 0..8 with change 3..5 gives start 1 and end max(5, 6) = 6.
                when {
                    changedEndExclusive == run.end -> run.end - veryShortRunLength
                    changedStart == run.start -> run.start
                    else -> (changedStart - 2)
                        .coerceAtLeast(run.start)
                        .coerceAtMost(run.end - veryShortRunLength)
                }
            }
            val windowEndExclusive = max(changedEndExclusive, windowStart + veryShortRunLength)
                .coerceAtMost(run.end)
            // Recomputing the start from the clipped end keeps the window at full size when it was
            // pushed against the run end.
            val fixedWindowStart = (windowEndExclusive - veryShortRunLength)
                .coerceAtLeast(run.start)
            substitutions += SubstitutionCandidate(
                source = originalHan.substring(fixedWindowStart, windowEndExclusive),
                target = editedHan.substring(fixedWindowStart, windowEndExclusive),
                maxPureHanCodePoints = MAX_CONTEXTUAL_HAN_CODE_POINTS,
            )
        }
        return substitutions.takeIf { it.size == changedRanges.size }
    }

    /**
     * Takes the span left after removing the longest common prefix and suffix as one candidate. If
     * the span is a single Han character that fails the shape check alone, it is widened by one
     * unchanged Han neighbour.
     */
    private fun localizedHanSubstitutions(original: String, edited: String): List<Pair<String, String>> {
        if (original.none { it.isHan() } || edited.none { it.isHan() }) return emptyList()
        val originalCodePoints = original.toList()
        val editedCodePoints = edited.toList()
        var prefix = 0
        while (
            prefix < originalCodePoints.size &&
            prefix < editedCodePoints.size &&
            originalCodePoints[prefix] == editedCodePoints[prefix]
        ) {
            prefix++
        }
        var suffix = 0
        // The suffix bound excludes prefix positions, so prefix and suffix never overlap, even
        // when one string contains the other.
        while (
            suffix < originalCodePoints.size - prefix &&
            suffix < editedCodePoints.size - prefix &&
            originalCodePoints[originalCodePoints.lastIndex - suffix] ==
            editedCodePoints[editedCodePoints.lastIndex - suffix]
        ) {
            suffix++
        }
        val source = originalCodePoints.subList(prefix, originalCodePoints.size - suffix).joinToString("")
        val target = editedCodePoints.subList(prefix, editedCodePoints.size - suffix).joinToString("")
        // Pure insertions or deletions leave one side empty and yield nothing. Spans over 8 chars
        // are also dropped.
        if (source.isEmpty() || target.isEmpty() || max(source.length, target.length) > 8) return emptyList()
        if (isSafeCandidate(target)) return listOf(source to target)
        if (source.length != 1 || target.length != 1 || !target[0].isHan()) return emptyList()

        // Joins the changed character at index prefix with an unchanged Han neighbour at the given
        // index, keeping the original order.
        fun neighborPair(index: Int, before: Boolean): Pair<String, String>? {
            if (index !in originalCodePoints.indices || index !in editedCodePoints.indices) return null
            if (originalCodePoints[index] != editedCodePoints[index] || !editedCodePoints[index].isHan()) return null
            return if (before) {
                "${originalCodePoints[index]}${originalCodePoints[prefix]}" to
                    "${editedCodePoints[index]}${editedCodePoints[prefix]}"
            } else {
                "${originalCodePoints[prefix]}${originalCodePoints[index]}" to
                    "${editedCodePoints[prefix]}${editedCodePoints[index]}"
            }
        }
        val before = neighborPair(prefix - 1, true)?.takeIf { isSafeCandidate(it.second) }
        val after = neighborPair(prefix + 1, false)?.takeIf { isSafeCandidate(it.second) }
        // When both neighbours work, a neighbour pair whose edited form ends in a suffix hint
        // wins. For example, "去书电买" edited to "去书店买" gives "书电"→"书店" and "电买"→"店买". The first ends
        // in 店, so it is chosen.
        if (before != null && after != null) {
            val beforeWordEnds = before.second.last() in suffixHints
            val afterWordEnds = after.second.last() in suffixHints
            if (beforeWordEnds != afterWordEnds) return listOf(if (beforeWordEnds) before else after)

            // The neighbour character is tested here. When only one side is a function-like
            // character the other pair wins, and a tie yields nothing.
            val beforeContextIsWeak = before.second.first() in weakContext
            val afterContextIsWeak = after.second.last() in weakContext
            if (beforeContextIsWeak != afterContextIsWeak) {
                return listOf(if (beforeContextIsWeak) after else before)
            }
            return emptyList()
        }
        return listOfNotNull(before ?: after)
    }

    private fun isPinyinSimilar(source: String, target: String): Boolean {
        val sourceSyllables = VoiceDictionaryMatcher.pinyinSyllables(source)
        val targetSyllables = VoiceDictionaryMatcher.pinyinSyllables(target)
        // Syllable lists must be non-empty and equal in length, and each position must match after
        // near-pinyin normalisation.
        if (sourceSyllables.isEmpty() || sourceSyllables.size != targetSyllables.size) return false
        return sourceSyllables.indices.all {
            VoiceDictionaryMatcher.normalizeNearPinyin(sourceSyllables[it]) ==
                VoiceDictionaryMatcher.normalizeNearPinyin(targetSyllables[it])
        }
    }

    /**
     * Both sides must be plain Latin phrases. Equality after lower-casing and removing separators
     * is enough. Otherwise both must be single words with a target of at least 4 letters and equal
     * phonetic keys. For example, "fone" and "phone" both reduce to "fn".
     */
    private fun isEnglishSimilar(source: String, target: String): Boolean {
        if (!pureEnglishPhrase.matches(source) || !pureEnglishPhrase.matches(target)) return false
        val sourceKey = englishKey(source)
        val targetKey = englishKey(target)
        if (sourceKey == targetKey) return true
        if (source.split(Regex("[ ._-]+")).size != 1 || target.split(Regex("[ ._-]+")).size != 1) return false
        if (targetKey.length < MIN_ENGLISH_PHONETIC_LENGTH) return false
        // A source key shorter than 2 becomes null, which never equals the target key.
        val sourcePhonetic = englishPhoneticKey(sourceKey).takeIf { it.length >= 2 }
        return sourcePhonetic == englishPhoneticKey(targetKey)
    }

    private fun englishKey(value: String): String = value.lowercase(Locale.ROOT)
        .replace(Regex("[\\s._-]+"), "")

    /**
     * Replacement order matters: "ph" becomes "f" before vowels are removed, and runs of a
     * repeated letter collapse only after that. So "coffee" becomes "kf".
     */
    private fun englishPhoneticKey(value: String): String = englishKey(value)
        .replace("ph", "f")
        .replace(Regex("[cq]"), "k")
        .replace("x", "ks")
        .replace("v", "w")
        .replace(Regex("[aeiouy]"), "")
        .replace(Regex("(.)\\1+"), "$1")

    /**
     * Fills a case-insensitive LCS table, then walks back from the end to list matches, insertions
     * and deletions in forward order. Adjacent deletions followed by insertions are grouped into
     * one substitution.
     */
    private fun findSubstitutions(original: List<String>, edited: List<String>): Alignment {
        val lcs = Array(original.size + 1) { IntArray(edited.size + 1) }
        for (originalIndex in 1..original.size) {
            for (editedIndex in 1..edited.size) {
                lcs[originalIndex][editedIndex] = if (
                    original[originalIndex - 1].equals(edited[editedIndex - 1], ignoreCase = true)
                ) {
                    lcs[originalIndex - 1][editedIndex - 1] + 1
                } else {
                    max(lcs[originalIndex - 1][editedIndex], lcs[originalIndex][editedIndex - 1])
                }
            }
        }

        val operations = mutableListOf<Pair<String?, String?>>()
        var originalIndex = original.size
        var editedIndex = edited.size
        while (originalIndex > 0 || editedIndex > 0) {
            when {
                originalIndex > 0 && editedIndex > 0 &&
                    original[originalIndex - 1].equals(edited[editedIndex - 1], ignoreCase = true) -> {
                    operations.add(0, original[--originalIndex] to edited[--editedIndex])
                }

                // On ties the walk back takes an insertion. This places a replaced block's
                // insertions after its deletions, the order the grouping loop expects.
                editedIndex > 0 && (originalIndex == 0 || lcs[originalIndex][editedIndex - 1] >= lcs[originalIndex - 1][editedIndex]) -> {
                    operations.add(0, null to edited[--editedIndex])
                }

                else -> operations.add(0, original[--originalIndex] to null)
            }
        }

        val substitutions = mutableListOf<Pair<String, String>>()
        var operationIndex = 0
        while (operationIndex < operations.size) {
            // Grouping starts only at a deletion; matches and insertions not preceded by deletions
            // are skipped.
            if (operations[operationIndex].first == null || operations[operationIndex].second != null) {
                operationIndex++
                continue
            }
            val deletedWords = mutableListOf<String>()
            while (operationIndex < operations.size &&
                operations[operationIndex].first != null &&
                operations[operationIndex].second == null
            ) {
                deletedWords += requireNotNull(operations[operationIndex].first)
                operationIndex++
            }
            val insertedWords = mutableListOf<String>()
            while (operationIndex < operations.size &&
                operations[operationIndex].first == null &&
                operations[operationIndex].second != null
            ) {
                insertedWords += requireNotNull(operations[operationIndex].second)
                operationIndex++
            }
            // A deletion run with no insertion right after it, or the reverse, is not a
            // substitution.
            if (deletedWords.isNotEmpty() && insertedWords.isNotEmpty()) {
                substitutions += deletedWords.joinToString(" ") to insertedWords.joinToString(" ")
            }
        }
        return Alignment(substitutions, lcs[original.size][edited.size])
    }

    /**
     * Han text without spaces stays one token. Punctuation is stripped from token edges, and
     * tokens made only of punctuation are dropped.
     */
    private fun tokenize(value: String): List<String> = value.split(Regex("\\s+"))
        .map(::normalizeCandidate)
        .filter { it.isNotEmpty() }

    /**
     * NFKC folds compatibility forms such as full-width letters, digits and punctuation into their
     * standard forms. Zero-width spaces, joiners, the word joiner and the byte order mark are
     * removed.
     */
    private fun normalizeComparison(value: String): String = Normalizer.normalize(value, Normalizer.Form.NFKC)
        .replace(Regex("[\\u200B-\\u200D\\u2060\\uFEFF]"), "")
        .trim()

    /**
     * Strips leading and trailing runs of anything that is not a letter or digit, then collapses
     * inner whitespace to single spaces.
     */
    private fun normalizeCandidate(value: String): String = value.trim()
        .replace(edgePunctuation, "")
        .replace(Regex("\\s+"), " ")

    private fun Char.isHan(): Boolean = Character.UnicodeScript.of(code) == Character.UnicodeScript.HAN

    /**
     * Matches a leading or trailing run of characters that are neither letters nor digits.
     */
    private val edgePunctuation = Regex("^[^\\p{L}\\p{N}]+|[^\\p{L}\\p{N}]+$")
    /**
     * One or more Latin words joined by a single space, dot, underscore or hyphen.
     */
    private val pureEnglishPhrase = Regex("^[A-Za-z]+(?:[ ._-][A-Za-z]+)*$")
    private val unsafeTerm = Regex("""[/@\\\r\n]""")
    private val sentencePunctuation = Regex("""[。！？!?;,，、：:"'“”‘’【】\[\]{}()（）《》…·\r\n]""")
    private val sentenceFragment = Regex("""帮我|这个|那个|现在|刚才|今天|明天|一下|可以|应该|需要|不要|不能|没有|搜索|输入|输出|修改|测试|识别|问题|什么|为什么|怎么|一个|两个|添加|保存|生效|改成|变成|用户|录音|状态|效果|能力|功能|内容|文字""")
    private val sentenceParticle = Regex("""[的了着过吗呢啊吧呀]""")
    private val pronounEdge = Regex("""^(我|你|他|她|它|这|那)|(我|你|他|她|它|这|那)$""")
    /**
     * Characters whose presence at the end of an edited neighbour pair marks it as the preferred
     * word.
     */
    private val suffixHints = "宝销资店单".toSet()
    /**
     * Single characters treated as weak context when choosing which neighbour widens a
     * one-character Han correction.
     */
    private val weakContext = "的了着过吗呢啊吧呀是有和与及或把被给对从到在用让说看发很更最都也还要会能就不这那我你他她它应".toSet()
    private const val MIN_ENGLISH_PHONETIC_LENGTH = 4
    private const val MAX_ENGLISH_WORDS = 4
    private const val MAX_HAN_TERM_CODE_POINTS = 8
    private const val MAX_CONTEXTUAL_HAN_CODE_POINTS = 5
    private const val MAX_GENERAL_CODE_POINTS = 40
    private const val MAX_PURE_HAN_CODE_POINTS = 4

    private data class HanRun(
        val start: Int,
        val end: Int,
    )

    /**
     * Candidate correction before filtering. maxPureHanCodePoints sets the Han length cap passed
     * to isSafeCandidate: 4 by default and 5 for windows from the separated-Han path.
     */
    private data class SubstitutionCandidate(
        val source: String,
        val target: String,
        val maxPureHanCodePoints: Int = MAX_PURE_HAN_CODE_POINTS,
    )
}
