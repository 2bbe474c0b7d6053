/*
 * Decides, for full-pinyin QWERTY input, how the preedit is shown, which candidate to promote, and
 * whether a candidate counts as a typo correction. Raw input and engine preedit are first reduced
 * to lowercase letters and apostrophes; input holding any other character becomes empty, which
 * sends each function to its fallback. displayCompositionTokens keeps the user's spelling but
 * adopts syllable breaks the engine added. nativeCandidateOrder promotes an exact, literal or
 * one-neighbour-key candidate. correctionInfo accepts swaps, neighbour-key slips, one missing
 * letter and one extra letter. The object keeps no state.
 */
package com.valmetia.inputmethod.engine

import com.valmetia.inputmethod.core.CandidateListItem

object QwertyCorrectionPolicy {
    private const val PINYIN_VOWELS = "aeiouv"
    /**
     * Matched by exact string equality only, so surrounding spaces or extra text do not count as
     * custom.
     */
    private const val CUSTOM_MARKER = "📋"

    fun displayCompositionTokens(
        isFullPinyin: Boolean,
        rawInput: String,
        engineComposition: String,
    ): List<EngineCompositionToken> {
        val raw = normalizedRawInput(rawInput)
        if (!isFullPinyin || raw.isEmpty()) return engineComposition.compositionTokens()
        // Engine text with characters outside ASCII letters, apostrophes and whitespace is treated
        // as partly converted, so the raw letters cannot stand in for it.
        if (engineComposition.containsConvertedText()) {
            return engineComposition.compositionTokens()
        }

        val rawTokens = raw.compositionTokens()
        val engine = normalizedPreedit(engineComposition)
        if (engine.isEmpty()) return rawTokens

        val rawLetters = raw.filter { it.isAsciiLowercase() }
        val engineLetters = engine.filter { it.isAsciiLowercase() }
        // Differing letters mean the engine changed the spelling, so only the user's own text is
        // shown.
        if (engineLetters != rawLetters) return rawTokens

        // Delimiters the engine inserted on its own, as letter offsets.
        val rawDelimiters = delimiterBoundaries(raw)
        val engineDelimiters = delimiterBoundaries(engine)
        // Example: raw "xian" gives {}, engine "xi'an" gives {2}, so the automatic set is {2}.
        val automaticDelimiters = engineDelimiters - rawDelimiters
        if (automaticDelimiters.isEmpty()) return rawTokens
        // A break at offset 0 or at the end would create an empty syllable.
        if (automaticDelimiters.any { it <= 0 || it >= rawLetters.length }) return rawTokens

        var previous = 0
        (rawDelimiters + automaticDelimiters).sorted().forEach { boundary ->
            if (boundary in automaticDelimiters) {
                val syllable = rawLetters.substring(previous, boundary)
                if (!isPlausibleLiteralSyllable(syllable)) return rawTokens
            }
            previous = boundary
        }
        return tokensFromRaw(raw, automaticDelimiters)
    }

    fun displayComposition(
        isFullPinyin: Boolean,
        rawInput: String,
        engineComposition: String,
    ): String {
        return displayCompositionTokens(isFullPinyin, rawInput, engineComposition).toDisplayText()
    }

    internal fun nativeCandidateOrder(
        isFullPinyin: Boolean,
        rawInput: String,
        candidates: List<CandidateListItem>,
        touchContext: QwertyTouchContext? = null,
    ): List<Int> {
        // Returned unchanged whenever no candidate qualifies, so callers always get a full
        // permutation.
        val full = candidates.indices.toList()
        val raw = normalizedRawInput(rawInput)
        if (!isFullPinyin || raw.isEmpty() || candidates.isEmpty()) return full
        // Order of preference is exact match first, then literal spelling or initials, then a
        // single neighbour-key substitution, each taking the first matching index.
        val exactIndex = exactCandidateIndex(isFullPinyin, raw, candidates)
        val literalIndex = if (exactIndex >= 0) exactIndex
        else candidates.indexOfFirst { item ->
            !isCorrectionComment(item.comment) &&
                matchesLiteralSpelling(raw, item.comment, item.text)
        }
        val correctedIndex = if (literalIndex >= 0) literalIndex
        else candidates.indexOfFirst { item ->
            val corrected = item.comment.canonicalLetters()
            val substitutedIndex = raw.singleNeighborSubstitutionIndex(corrected)
            substitutedIndex >= 0 && (
                touchContext == null ||
                    touchContext.allows(raw, substitutedIndex, corrected[substitutedIndex])
                )
        }
        // Index 0 is already first and -1 means no match, so neither case reorders.
        if (correctedIndex <= 0) return full
        // Example: correctedIndex 2 in four items gives [2, 0, 1, 3].
        return listOf(correctedIndex) + full.filter { it != correctedIndex }
    }

    fun exactCandidateIndex(
        isFullPinyin: Boolean,
        rawInput: String,
        candidates: List<CandidateListItem>,
    ): Int {
        val raw = normalizedRawInput(rawInput)
        if (!isFullPinyin || raw.isEmpty()) return -1
        val rawLetters = raw.canonicalLetters()
        // Comments starting with "~" mark engine corrections and never count as exact.
        return candidates.indexOfFirst { candidate ->
            !isCorrectionComment(candidate.comment) &&
                (rawLetters == candidate.comment.canonicalLetters() ||
                    rawLetters == candidate.text.canonicalLetters())
        }
    }

    fun shouldProbeExactCandidates(
        isFullPinyin: Boolean,
        rawInput: String,
        engineComposition: String,
        firstPageCandidates: List<CandidateListItem>,
    ): Boolean {
        val raw = normalizedRawInput(rawInput)
        if (!isFullPinyin || raw.isEmpty()) return false
        // An exact match already on the first page makes probing unnecessary.
        if (exactCandidateIndex(true, raw, firstPageCandidates) >= 0) return false
        val engine = normalizedPreedit(engineComposition)
        if (engine.isEmpty()) return false
        val engineLetters = engine.filter { it.isAsciiLowercase() }
        val rawLetters = raw.filter { it.isAsciiLowercase() }
        if (engineLetters != rawLetters) return false
        // Consecutive, leading or trailing apostrophes produce empty parts, which fail the check;
        // "xi'an" splits into "xi" and "an" and passes.
        val syllables = engine.split('\'')
        return syllables.isNotEmpty() && syllables.all { it.isNotEmpty() && isPlausibleLiteralSyllable(it) }
    }

    fun correctionInfo(
        isFullPinyin: Boolean,
        rawInput: String,
        candidateComment: String,
        candidateText: String,
    ): EngineCorrectionInfo? {
        if (!isFullPinyin) return null
        // A candidate whose own letters equal the input is literal, not a correction.
        if (candidateText.canonicalLetters() == rawInput.canonicalLetters()) return null
        val raw = rawInput.canonicalLetters()
        val corrected = candidateComment.canonicalLetters()
        if (raw.isEmpty() || corrected.isEmpty() || corrected == raw) return null
        // A "~" comment is accepted as a correction without the typo-shape test.
        if (!isCorrectionComment(candidateComment) && !raw.isSupportedTypo(corrected)) return null
        return EngineCorrectionInfo(raw, corrected)
    }

    fun isCustomCandidate(comment: String): Boolean =
        comment == CUSTOM_MARKER

    private fun normalizedRawInput(input: String): String =
        input.lowercase().let { value ->
            if (value.all { it in 'a'..'z' || it == '\'' }) value else ""
        }

    private fun normalizedPreedit(input: String): String =
        input.lowercase().let { value ->
            if (value.all { it in 'a'..'z' || it == '\'' }) value else ""
        }

    private fun Char.isAsciiLowercase(): Boolean =
        this in 'a'..'z'

    private fun String.containsConvertedText(): Boolean =
        any { character -> character !in 'a'..'z' && character !in 'A'..'Z' && character != '\'' && !character.isWhitespace() }

    private fun delimiterBoundaries(input: String): Set<Int> {
        // Maps each apostrophe to the count of letters before it, so "xi'an" yields {2}; repeated
        // apostrophes at one offset collapse into one entry.
        val boundaries = mutableSetOf<Int>()
        var letters = 0
        input.forEach { character ->
            if (character == '\'') boundaries.add(letters) else letters++
        }
        return boundaries
    }

    private fun tokensFromRaw(
        raw: String,
        automaticDelimiters: Set<Int>,
    ): List<EngineCompositionToken> {
        val display = buildString {
            var letters = 0
            raw.forEach { character ->
                if (character != '\'' && letters in automaticDelimiters) append('\'')
                append(character)
                if (character != '\'') letters++
            }
        }
        return display.compositionTokens()
    }

    private fun isCorrectionComment(comment: String): Boolean =
        comment.trimStart().startsWith("~")

    private fun String.normalizedSpelling(): String =
        lowercase().filter { it in 'a'..'z' || it == '\'' }

    private fun String.canonicalLetters(): String =
        normalizedSpelling().filter { it in 'a'..'z' }

    private fun matchesLiteralSpelling(raw: String, comment: String, text: String): Boolean {
        val rawLetters = raw.canonicalLetters()
        if (text.canonicalLetters() == rawLetters) return true
        if (comment.canonicalLetters() == rawLetters) return true
        // Initials match: comment "ni hao" gives "nh", matching raw "nh".
        return comment.lowercase()
            .split(Regex("[^a-z]+"))
            .filter { it.isNotEmpty() }
            .map { it.first() }
            .joinToString("") == rawLetters
    }

    private fun String.singleNeighborSubstitutionIndex(corrected: String): Int {
        if (length != corrected.length || length < 2) return -1
        // Corrected is letters only, so raw text with apostrophes would misalign position by
        // position.
        if (any { it == '\'' }) return -1
        var differenceIndex = -1
        indices.forEach { index ->
            if (this[index] == corrected[index]) return@forEach
            // A second differing position rules out a single substitution.
            if (differenceIndex >= 0) return -1
            differenceIndex = index
        }
        if (differenceIndex < 0 || !areQwertyNeighbors(this[differenceIndex], corrected[differenceIndex])) return -1
        return differenceIndex
    }

    /**
     * Includes "v" because the vowel set above lists it.
     */
    private fun isPlausibleLiteralSyllable(value: String): Boolean =
        value.any { it in PINYIN_VOWELS }

    private fun String.isSupportedTypo(corrected: String): Boolean {
        if (length == corrected.length) {
            val differences = indices.filter { this[it] != corrected[it] }
            if (differences.size == 2) {
                val first = differences[0]
                val second = differences[1]
                // Adjacent swap: raw "hoa" against "hao" differs at 1 and 2 with crossed letters,
                // so it is accepted.
                if (second == first + 1 && this[first] == corrected[second] && this[second] == corrected[first]) {
                    return true
                }
            }
            // Otherwise exactly one differing position, and those two keys must be neighbours.
            return differences.size == 1 && areQwertyNeighbors(this[differences.single()], corrected[differences.single()])
        }
        if (corrected.length == length + 1) {
            // One letter missing from raw, e.g. "zhng" against "zhong".
            return corrected.indices.any { removed -> corrected.removeRange(removed, removed + 1) == this }
        }
        if (length == corrected.length + 1) {
            // One extra letter in raw, e.g. "zhoong" against "zhong".
            return indices.any { removed -> removeRange(removed, removed + 1) == corrected }
        }
        return false
    }

    private fun areQwertyNeighbors(left: Char, right: Char): Boolean {
        return MobileQwertyNeighbors.contains(left, right)
    }
}
