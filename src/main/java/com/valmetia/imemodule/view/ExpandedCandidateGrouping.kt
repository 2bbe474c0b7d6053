/*
 * Lays out the expanded candidate panel as a 14-span grid. Candidates returned by
 * ExpandedCandidateFilter are grouped by the first syllable of their comment, or by the
 * composition's first syllable when the comment has none. Each group fills one or more rows. Every
 * row has a 2-span syllable column, then candidates packed by text length into 12 spans, then an
 * empty cell padding any gap.
 */
package com.valmetia.imemodule.view

object ExpandedCandidateGrouping {
    const val TOTAL_SPANS = 14
    const val SYLLABLE_SPANS = 2
    const val CANDIDATE_AREA_SPANS = TOTAL_SPANS - SYLLABLE_SPANS
    const val SHORT_CANDIDATES_PER_ROW = 4
    /**
     * 14 / 4 truncates to 3, so four short candidates fill the 12-span candidate area exactly.
     */
    private const val SHORT_SPANS = TOTAL_SPANS / SHORT_CANDIDATES_PER_ROW
    private const val MEDIUM_SPANS = CANDIDATE_AREA_SPANS / 2
    private const val SHORT_TEXT_MAX_CODE_POINTS = 2
    private const val MEDIUM_TEXT_MAX_CODE_POINTS = 6

    fun build(
        candidates: List<CandidateUiItem>,
        composition: String,
        mode: ExpandedCandidateMode
    ): ExpandedCandidateGrid {
        val visibleCandidates = ExpandedCandidateFilter.apply(candidates, mode)
        // When nothing is visible, the grid has no cells and a count of zero.
        if (visibleCandidates.isEmpty()) return ExpandedCandidateGrid(emptyList(), 0)

        val fallbackSyllable = firstCompositionSyllable(composition).ifEmpty { "" }
        // Insertion order keeps the groups in the order in which each group's first candidate
        // appears.
        val grouped = LinkedHashMap<String, MutableList<CandidateUiItem>>()
        visibleCandidates.forEach { item ->
            val key = candidateSyllable(item.comment).ifEmpty { fallbackSyllable }
            grouped.getOrPut(key) { mutableListOf() }.add(item)
        }

        val cells = mutableListOf<ExpandedCandidateCell>()
        var row = 0
        grouped.entries.forEach { (syllable, groupCandidates) ->
            var start = 0
            var rowIndex = 0
            // Each row: a syllable header, then candidates packed into the remaining spans, padded with an empty cell.
            while (start < groupCandidates.size) {
                // Only a group's first row shows and flags its syllable, and the running row
                // number keeps the keys distinct across groups.
                cells += ExpandedCandidateCell.Syllable(
                    if (rowIndex == 0) syllable else "",
                    rowIndex == 0 && syllable.isNotEmpty(),
                    SYLLABLE_SPANS,
                    "syllable:$row:$syllable:$rowIndex"
                )
                var remaining = CANDIDATE_AREA_SPANS
                while (start < groupCandidates.size) {
                    val item = groupCandidates[start]
                    val span = candidateSpanSize(item.text)
                    // A candidate that doesn't fit starts the next row, and later candidates
                    // aren't pulled forward. For example, three short candidates (9 spans)
                    // followed by a medium one (6) leave 3 spans padded.
                    if (span > remaining) break
                    cells += ExpandedCandidateCell.Candidate(item, span)
                    remaining -= span
                    start++
                    if (remaining == 0) break
                }
                if (remaining > 0) {
                    cells += ExpandedCandidateCell.Empty(remaining, "empty:$row:$remaining")
                }
                rowIndex++
                row++
            }
        }
        return ExpandedCandidateGrid(cells, visibleCandidates.size)
    }

    internal fun candidateSpanSize(text: String): Int {
        val codePointCount = text.codePointCount(0, text.length)
        return when {
            codePointCount <= SHORT_TEXT_MAX_CODE_POINTS -> SHORT_SPANS
            codePointCount <= MEDIUM_TEXT_MAX_CODE_POINTS -> MEDIUM_SPANS
            else -> CANDIDATE_AREA_SPANS
        }
    }

    internal fun headerStartMargin(keyboardWidth: Int, rightControlWidth: Int): Int {
        // Multiplying before dividing keeps precision: a width of 1080 gives 1080*2/14 = 154.
        return keyboardWidth * SYLLABLE_SPANS / TOTAL_SPANS + rightControlWidth
    }

    internal fun candidateSyllable(comment: String): String {
        // Spaces become apostrophes, so "Zhong guo" yields "zhong".
        return comment.lowercase()
            .map { if (it == ' ') '\'' else it }
            .filter { it in 'a'..'z' || it == '\'' }
            .joinToString("")
            .split('\'')
            .firstOrNull { it.isNotEmpty() }
            .orEmpty()
    }

    internal fun firstCompositionSyllable(composition: String): String {
        // Spaces are dropped here instead of splitting, so "ni hao" yields "nihao".
        return composition.lowercase()
            .filter { it in 'a'..'z' || it == '\'' }
            .split('\'')
            .firstOrNull { it.isNotEmpty() }
            .orEmpty()
    }
}
