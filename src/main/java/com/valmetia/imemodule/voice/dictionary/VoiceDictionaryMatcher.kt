/*
 * Matches speech-recognized text against a user dictionary of words, either rewriting English
 * spellings into their dictionary form (canonicalize) or returning scored correction suggestions
 * (findCandidates). Both entry points first turn the raw dictionary into DictionaryEntry records
 * via dictionaryEntries. Those records carry an NFKC-normalized word, its pinyin syllables for Han
 * text and a separator-free lowercase English key. Candidates come from three matchers: Han
 * characters by pinyin, Latin tokens read as pinyin, and English by exact, edit-distance and
 * phonetic keys. The selectors then drop ambiguous or overlapping results. The object holds no
 * mutable state; only the regexes and pinyin format are shared.
 */
package com.valmetia.imemodule.voice.dictionary

import net.sourceforge.pinyin4j.PinyinHelper
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType
import java.text.Normalizer
import java.util.Locale
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.text.MatchResult

object VoiceDictionaryMatcher {
    /**
     * After vowel stripping, a phonetic key needs at least this many characters before two keys
     * are compared.
     */
    private const val MIN_ENGLISH_PHONETIC_KEY_LENGTH = 2
    /**
     * Edit-distance matching is tried only for English keys of at least this length; shorter keys
     * fall through to the phonetic check.
     */
    private const val MIN_ENGLISH_FUZZY_LENGTH = 4
    /**
     * Cap on findCandidates results, applied after sorting by position, so later positions are cut
     * first.
     */
    private const val MAX_CANDIDATES = 10
    /**
     * Tokens are runs of ASCII letters and digits; anything else, including Han characters and
     * punctuation, lies between tokens.
     */
    private val latinTokenRegex = Regex("[A-Za-z0-9]+")
    /**
     * An entry is English when it starts with an ASCII letter and contains only letters, digits,
     * dots, underscores, spaces and hyphens, so "Open AI" qualifies and any Han entry never does.
     */
    private val englishWordRegex = Regex("^[A-Za-z][A-Za-z0-9._ -]*$")
    /**
     * Two adjacent tokens may be joined only if the gap between them is empty or consists solely
     * of whitespace, dots, underscores or hyphens.
     */
    private val englishSeparatorRegex = Regex("^[\\s._-]*$")
    /**
     * Lowercase, toneless output with ü written as v.
     */
    private val PINYIN_FORMAT = HanyuPinyinOutputFormat().apply {
        caseType = HanyuPinyinCaseType.LOWERCASE
        toneType = HanyuPinyinToneType.WITHOUT_TONE
        vCharType = HanyuPinyinVCharType.WITH_V
    }

    /**
     * For each English entry and each start token, concatenates lowercase tokens until the result
     * equals the entry's key, then records a replacement if the spelling differs. Example: entry
     * "ChatGPT" and text "chat gpt" join to "chatgpt", so "chat gpt" becomes "ChatGPT" with count
     * 1. Offsets refer to the raw text, which is not normalized here.
     */
    fun canonicalize(
        text: String,
        dictionary: List<String>,
    ): VoiceDictionaryCanonicalizationResult {
        if (text.isBlank()) return VoiceDictionaryCanonicalizationResult(text = text, replacementCount = 0)

        val englishEntries = dictionaryEntries(dictionary).filter { it.isEnglish }
        if (englishEntries.isEmpty()) return VoiceDictionaryCanonicalizationResult(text = text, replacementCount = 0)

        val tokens = latinTokenRegex.findAll(text).toList()
        val rawReplacements = englishEntries.flatMap { entry ->
            val entryWordCount = entry.word.split(Regex("[\\s._-]+")).count { it.isNotEmpty() }
            // The window covers at least every word of the entry and up to four tokens when the
            // key is long enough: "ChatGPT" gives max(1, max(1, 4)) = 4, and a two-letter key
            // gives 2.
            val maxTokenCount = max(1, max(entryWordCount, min(4, entry.englishKey.length)))
            tokens.indices.mapNotNull { start ->
                var joined = ""
                for (end in start until minOf(tokens.size, start + maxTokenCount)) {
                    // Punctuation such as a comma between tokens ends the window for this start.
                    if (end > start && !englishSeparatorRegex.matches(text.substring(tokens[end - 1].range.last + 1, tokens[end].range.first))) {
                        break
                    }
                    joined += tokens[end].value.lowercase(Locale.ROOT)
                    // Only exact key equality counts here; the window keeps growing until it does
                    // or runs out.
                    if (joined != entry.englishKey) continue
                    val matchedText = text.substring(tokens[start].range.first, tokens[end].range.last + 1)
                    // The first match ends this start; text already spelled like the entry yields
                    // nothing.
                    return@mapNotNull if (matchedText == entry.word) {
                        null
                    } else {
                        CanonicalReplacement(
                            start = tokens[start].range.first,
                            endExclusive = tokens[end].range.last + 1,
                            matched = matchedText,
                            canonical = entry.word,
                        )
                    }
                }
                null
            }
        }
        // Overlapping ranges and ranges claimed by different entries are resolved before any text
        // is changed.
        val replacements = selectUniqueCanonicalReplacements(rawReplacements)

        if (replacements.isEmpty()) return VoiceDictionaryCanonicalizationResult(text = text, replacementCount = 0)

        // Replace from the end so earlier offsets stay valid.
        var canonicalText = text
        replacements
            .sortedByDescending { it.start }
            .forEach { replacement ->
                canonicalText = canonicalText.replaceRange(replacement.start, replacement.endExclusive, replacement.canonical)
            }

        return VoiceDictionaryCanonicalizationResult(
            text = canonicalText,
            replacementCount = replacements.size,
        )
    }

    /**
     * Offsets in the returned candidates refer to the NFKC-normalized, trimmed text, not to the
     * caller's string.
     */
    fun findCandidates(
        text: String,
        dictionary: List<String>,
    ): List<VoiceDictionaryCandidate> {
        val normalizedText = normalizeText(text)
        if (normalizedText.isEmpty()) return emptyList()

        val entries = dictionaryEntries(dictionary)
        val dictionaryWords = entries.map { it.word }.toSet()
        val candidates = entries.flatMap { entry ->
            buildList {
                addAll(findChineseCandidates(normalizedText, entry))
                addAll(findRomanizedChineseCandidates(normalizedText, entry))
                // A candidate whose matched text is itself a dictionary word is dropped, so a
                // correctly used other entry is not flagged.
                addAll(findEnglishCandidates(normalizedText, entry))
            }
        }.filterNot { it.matchedText in dictionaryWords }

        return selectUniqueCandidates(candidates)
    }

    /**
     * Produces one toneless syllable per Han character, skipping non-Han characters; any exception
     * from pinyin4j yields an empty list. Empty syllables are removed, so the list can be shorter
     * than the Han count, and sameOrNearPinyin then rejects the size mismatch.
     */
    internal fun pinyinSyllables(value: String): List<String> {
        val hanChars = value.filter { it.isHan() }
        if (hanChars.isEmpty()) return emptyList()

        return runCatching {
            hanChars.map { ch ->
                PinyinHelper.toHanYuPinyinString(ch.toString(), PINYIN_FORMAT, "", false)
                    .lowercase(Locale.ROOT)
                    .replace(Regex("[^a-z]"), "")
            }.filter { it.isNotEmpty() }
        }.getOrDefault(emptyList())
    }

    /**
     * Folds retroflex initials to flat ones and -ng finals to -n, so "zhang" and "zan" both become
     * "zan". The iang and uang rules run before ang, so "xiang" becomes "xian". The anchors apply
     * to the whole string, so for joined multi-syllable keys only the first initial and last final
     * are folded.
     */
    internal fun normalizeNearPinyin(value: String): String =
        value
            .lowercase(Locale.ROOT)
            .replace(Regex("^zh"), "z")
            .replace(Regex("^ch"), "c")
            .replace(Regex("^sh"), "s")
            .replace(Regex("iang$"), "ian")
            .replace(Regex("uang$"), "uan")
            .replace(Regex("ang$"), "an")
            .replace(Regex("eng$"), "en")
            .replace(Regex("ing$"), "in")

    /**
     * Keeps the first occurrence of each normalized word in input order; blank words and later
     * duplicates are skipped.
     */
    private fun dictionaryEntries(dictionary: List<String>): List<DictionaryEntry> {
        val seen = linkedSetOf<String>()
        return dictionary.mapNotNull { raw ->
            val word = normalizeText(raw)
            if (word.isEmpty() || !seen.add(word)) return@mapNotNull null
            val hasHan = word.any { it.isHan() }
            val isEnglish = englishWordRegex.matches(word)
            val pinyinSyllables = if (hasHan) pinyinSyllables(word) else emptyList()
            DictionaryEntry(
                word = word,
                hasHan = hasHan,
                isEnglish = isEnglish,
                pinyinSyllables = pinyinSyllables,
                pinyinKey = pinyinSyllables.joinToString(""),
                englishKey = if (isEnglish) normalizeEnglishKey(word) else "",
            )
        }
    }

    /**
     * Slides a window of the entry's syllable count over each Han run and compares pinyin syllable
     * by syllable. Identical joined pinyin scores 1.0 as exact; a match only after near folding
     * scores 0.9.
     */
    private fun findChineseCandidates(
        text: String,
        entry: DictionaryEntry,
    ): List<VoiceDictionaryCandidate> {
        if (!entry.hasHan || entry.pinyinSyllables.isEmpty()) return emptyList()

        val candidates = mutableListOf<VoiceDictionaryCandidate>()
        hanRuns(text).forEach { (runStart, runText) ->
            if (runText.length < entry.pinyinSyllables.size) return@forEach

            for (localStart in 0..runText.length - entry.pinyinSyllables.size) {
                val start = runStart + localStart
                // end is local to the run, while start is an offset into the whole text.
                val end = localStart + entry.pinyinSyllables.size
                val matchedText = runText.substring(localStart, end)
                if (matchedText == entry.word) continue

                val matchedSyllables = pinyinSyllables(matchedText)
                if (!matchedSyllables.sameOrNearPinyin(entry.pinyinSyllables)) continue

                val exact = matchedSyllables.joinToString("") == entry.pinyinKey
                candidates += VoiceDictionaryCandidate(
                    word = entry.word,
                    matchedText = matchedText,
                    matchType = if (exact) VoiceDictionaryMatchType.PINYIN_EXACT else VoiceDictionaryMatchType.PINYIN_NEAR,
                    score = if (exact) 1.0 else 0.9,
                    start = start,
                )
            }
        }
        return candidates
    }

    /**
     * Treats up to four joinable Latin tokens as typed pinyin for a Han entry. Example: for key
     * "zhangsan", "zhang san" is exact, and "zhang sang" folds to "zangsan" on both sides, so it
     * is near at 0.9.
     */
    private fun findRomanizedChineseCandidates(
        text: String,
        entry: DictionaryEntry,
    ): List<VoiceDictionaryCandidate> {
        if (!entry.hasHan || entry.pinyinKey.isEmpty()) return emptyList()

        val tokens = latinTokenRegex.findAll(text).toList()
        val candidates = mutableListOf<VoiceDictionaryCandidate>()
        tokens.indices.forEach { start ->
            var joined = ""
            for (end in start until minOf(tokens.size, start + 4)) {
                if (end > start && !englishSeparatorRegex.matches(text.substring(tokens[end - 1].range.last + 1, tokens[end].range.first))) {
                    break
                }

                joined += tokens[end].value.lowercase(Locale.ROOT)
                val exact = joined == entry.pinyinKey
                val near = !exact && normalizeNearPinyin(joined) == normalizeNearPinyin(entry.pinyinKey)
                if (!exact && !near) continue

                candidates += candidate(
                    word = entry.word,
                    matchedText = text.substring(tokens[start].range.first, tokens[end].range.last + 1),
                    matchType = if (exact) VoiceDictionaryMatchType.PINYIN_EXACT else VoiceDictionaryMatchType.PINYIN_NEAR,
                    score = if (exact) 1.0 else 0.9,
                    start = tokens[start].range.first,
                )
                // Stops at the shortest matching window, so a start yields at most one candidate
                // per entry.
                break
            }
        }

        return candidates
    }

    /**
     * For each start token, an exact key match wins and skips fuzzy checks. Otherwise a multi-word
     * entry's phrase of the same token count is fuzzily compared, and then the single token alone,
     * so one start can yield two fuzzy candidates.
     */
    private fun findEnglishCandidates(
        text: String,
        entry: DictionaryEntry,
    ): List<VoiceDictionaryCandidate> {
        if (!entry.isEnglish || entry.englishKey.isEmpty()) return emptyList()

        val tokens = latinTokenRegex.findAll(text).toList()
        val candidates = mutableListOf<VoiceDictionaryCandidate>()
        val entryWordCount = entry.word.split(Regex("[\\s._-]+")).count { it.isNotEmpty() }
        val maxTokenCount = max(1, max(entryWordCount, min(4, entry.englishKey.length)))

        tokens.indices.forEach { start ->
            var joined = ""
            for (end in start until minOf(tokens.size, start + maxTokenCount)) {
                // Checks every gap from start to end, not only the newest one.
                if (!tokensAreJoinable(text, tokens, start, end)) break

                val tokenValue = tokens[end].value.lowercase(Locale.ROOT)
                joined += tokenValue
                if (joined == entry.englishKey) {
                    val matchedText = text.substring(tokens[start].range.first, tokens[end].range.last + 1)
                    if (matchedText != entry.word) {
                        candidates += candidate(
                            word = entry.word,
                            matchedText = matchedText,
                            matchType = VoiceDictionaryMatchType.ENGLISH_CANONICAL,
                            score = 1.0,
                            start = tokens[start].range.first,
                        )
                    }
                    // A canonical match skips the fuzzy checks for this start token.
                    return@forEach
                }
            }

            // The phrase must have exactly the entry's word count and fit within the remaining
            // tokens.
            if (entryWordCount > 1 && start + entryWordCount <= tokens.size) {
                val end = start + entryWordCount - 1
                if (tokensAreJoinable(text, tokens, start, end)) {
                    val phraseKey = (start..end).joinToString("") { tokens[it].value.lowercase(Locale.ROOT) }
                    val phraseText = text.substring(tokens[start].range.first, tokens[end].range.last + 1)
                    fuzzyEnglishCandidate(entry, phraseKey, phraseText, tokens[start].range.first)?.let {
                        candidates += it
                    }
                }
            }

            val tokenText = tokens[start].value
            val normalizedToken = normalizeEnglishKey(tokenText)
            if (normalizedToken != entry.englishKey) {
                fuzzyEnglishCandidate(entry, normalizedToken, tokenText, tokens[start].range.first)?.let {
                    candidates += it
                }
            }
        }

        return candidates
    }

    /**
     * Tries edit distance first, allowing a quarter of the key length rounded down but at least 1.
     * For key "kotlin", max(1, floor(1.5)) = 1, so "kotlen" scores 1 − 1/6 ≈ 0.83. If that fails
     * or the key is short, equal phonetic keys score a fixed 0.7.
     */
    private fun fuzzyEnglishCandidate(
        entry: DictionaryEntry,
        actualKey: String,
        matchedText: String,
        start: Int,
    ): VoiceDictionaryCandidate? {
        if (entry.englishKey.length >= MIN_ENGLISH_FUZZY_LENGTH) {
            val distance = editDistance(actualKey, entry.englishKey)
            val maxDistance = max(1, floor(entry.englishKey.length * 0.25).toInt())
            if (distance <= maxDistance) {
                return candidate(
                    word = entry.word,
                    matchedText = matchedText,
                    matchType = VoiceDictionaryMatchType.ENGLISH_FUZZY,
                    score = 1.0 - distance.toDouble() / entry.englishKey.length,
                    start = start,
                )
            }
        }

        // Example: "phone" and "fone" both reduce to "fn", which meets the minimum length and
        // matches.
        val actualPhonetic = normalizeEnglishPhoneticKey(actualKey)
        val entryPhonetic = normalizeEnglishPhoneticKey(entry.englishKey)
        if (
            actualPhonetic.length >= MIN_ENGLISH_PHONETIC_KEY_LENGTH &&
            actualPhonetic == entryPhonetic
        ) {
            return candidate(
                word = entry.word,
                matchedText = matchedText,
                matchType = VoiceDictionaryMatchType.ENGLISH_PHONETIC,
                score = 0.7,
                start = start,
            )
        }

        return null
    }

    // Drops a position when its best candidates tie on score but suggest different words.
    private fun selectUniqueCandidates(candidates: List<VoiceDictionaryCandidate>): List<VoiceDictionaryCandidate> =
        candidates
            .groupBy { it.start to it.matchedText }
            .mapNotNull { (_, group) ->
                val ranked = group.sortedWith(compareByDescending<VoiceDictionaryCandidate> { it.score }.thenBy { it.word })
                // Ranking is by score descending, then by word alphabetically, so ties are ordered
                // predictably.
                val best = ranked.first()
                val second = ranked.getOrNull(1)
                // Groups are keyed by start and matched text, so different-length matches at one
                // start survive separately.
                best.takeIf { second == null || second.score != best.score || second.word == best.word }
            }
            .sortedWith(compareBy<VoiceDictionaryCandidate> { it.start }.thenByDescending { it.score })
            .take(MAX_CANDIDATES)

    // Keeps unambiguous replacements, preferring earlier and longer ranges over overlapping ones.
    private fun selectUniqueCanonicalReplacements(
        candidates: List<CanonicalReplacement>,
    ): List<CanonicalReplacement> {
        // A range proposed by two different canonical words is dropped entirely rather than
        // picking one.
        val unique = candidates
            .groupBy { it.start to it.endExclusive }
            .mapNotNull { (_, group) ->
                val canonicals = group.map { it.canonical }.distinct()
                group.first().takeIf { canonicals.size == 1 }
            }
            .sortedWith(compareBy<CanonicalReplacement> { it.start }.thenByDescending { it.endExclusive - it.start })

        val selected = mutableListOf<CanonicalReplacement>()
        // Greedy pass in sorted order: with [0,8) chosen first, a later [5,10) overlaps and is
        // skipped.
        unique.forEach { replacement ->
            val overlaps = selected.any { existing ->
                replacement.start < existing.endExclusive && replacement.endExclusive > existing.start
            }
            if (!overlaps) selected += replacement
        }
        return selected
    }

    /**
     * When start equals end, the loop range is empty and the single token is joinable.
     */
    private fun tokensAreJoinable(
        text: String,
        tokens: List<MatchResult>,
        start: Int,
        end: Int,
    ): Boolean {
        for (index in start + 1..end) {
            val separator = text.substring(tokens[index - 1].range.last + 1, tokens[index].range.first)
            if (!englishSeparatorRegex.matches(separator)) return false
        }
        return true
    }

    /**
     * An empty syllable list never matches, even against another empty list.
     */
    private fun List<String>.sameOrNearPinyin(other: List<String>): Boolean =
        isNotEmpty() &&
            size == other.size &&
            indices.all { index -> normalizeNearPinyin(this[index]) == normalizeNearPinyin(other[index]) }

    /**
     * NFKC folds full-width letters and digits to ASCII, so "ＡＢ" becomes "AB" before matching.
     */
    private fun normalizeText(value: String): String =
        Normalizer.normalize(value, Normalizer.Form.NFKC).trim()

    /**
     * Example: "Open-AI" and "open ai" both become "openai".
     */
    private fun normalizeEnglishKey(value: String): String =
        normalizeText(value)
            .lowercase(Locale.ROOT)
            .replace(Regex("[\\s._-]+"), "")

    /**
     * Rewrites spellings to rough sound classes, removes vowels and y, then collapses repeated
     * letters, so "coffee" becomes "kf".
     */
    private fun normalizeEnglishPhoneticKey(value: String): String =
        normalizeEnglishKey(value)
            .replace("ph", "f")
            .replace(Regex("[cq]"), "k")
            .replace("x", "ks")
            .replace("v", "w")
            .replace(Regex("[aeiouy]"), "")
            .replace(Regex("(.)\\1+"), "$1")

    /**
     * Single-row Levenshtein distance: diagonal carries the previous row's value at j before it is
     * overwritten, and above saves it for the next column. "kitten" against "sitting" returns 3.
     */
    private fun editDistance(left: String, right: String): Int {
        val previous = IntArray(right.length + 1) { it }
        for (i in left.indices) {
            var diagonal = previous[0]
            previous[0] = i + 1
            for (j in right.indices) {
                val above = previous[j + 1]
                previous[j + 1] = if (left[i] == right[j]) {
                    diagonal
                } else {
                    1 + min(previous[j], min(previous[j + 1], diagonal))
                }
                diagonal = above
            }
        }
        return previous[right.length]
    }

    /**
     * Collects each maximal run of Han characters with its start index; a run reaching the end of
     * the text is flushed after the loop.
     */
    private fun hanRuns(text: String): List<Pair<Int, String>> {
        val runs = mutableListOf<Pair<Int, String>>()
        var start = -1
        text.indices.forEach { index ->
            if (text[index].isHan()) {
                if (start < 0) start = index
            } else if (start >= 0) {
                runs += start to text.substring(start, index)
                start = -1
            }
        }
        if (start >= 0) runs += start to text.substring(start)
        return runs
    }

    /**
     * Checks one UTF-16 unit, so a Han character outside the Basic Multilingual Plane arrives as
     * surrogates and is not treated as Han.
     */
    private fun Char.isHan(): Boolean = Character.UnicodeScript.of(code) == Character.UnicodeScript.HAN

    private fun candidate(
        word: String,
        matchedText: String,
        matchType: VoiceDictionaryMatchType,
        score: Double,
        start: Int,
    ): VoiceDictionaryCandidate = VoiceDictionaryCandidate(
        word = word,
        matchedText = matchedText,
        matchType = matchType,
        score = score,
        start = start,
    )

    /**
     * pinyinSyllables and pinyinKey are empty for entries without Han text, and englishKey is
     * empty for non-English entries, which the matchers test to skip early.
     */
    private data class DictionaryEntry(
        val word: String,
        val hasHan: Boolean,
        val isEnglish: Boolean,
        val pinyinSyllables: List<String>,
        val pinyinKey: String,
        val englishKey: String,
    )

    /**
     * start and endExclusive bound the matched span in the text passed to canonicalize.
     */
    internal data class CanonicalReplacement(
        val start: Int,
        val endExclusive: Int,
        val matched: String,
        val canonical: String,
    )
}
