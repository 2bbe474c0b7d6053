/*
 * Filters association candidates and picks which ones to show. evaluate sends each non-punctuation
 * candidate through decideText, which applies fixed rejection rules in order and then a score
 * threshold. Display texts that were already accepted are carried forward, so later copies are
 * rejected as duplicates. Shown candidates come from one source only, tried in the order date,
 * predict, rime, each with its own cap, and finalized marks any other accepted candidate as
 * DISPLAY_LIMIT. A punctuation candidate is offered only when no source yields anything.
 */
package com.valmetia.inputmethod.association

object AssociationQualityGate {
    const val MAX_PREDICT_CANDIDATES = 5
    const val MAX_DATE_CANDIDATES = 3
    const val MAX_RIME_CANDIDATES = 2

    /**
     * A score must reach this value. Example: a PREDICT candidate of 3 code points after a context
     * with 2 Han characters scores 100+2+2=104, while a RIME candidate at index 0 after a context
     * with one Han character scores 80-20=60.
     */
    const val ACCEPTANCE_THRESHOLD = 78
    /**
     * Counted in code points, so a surrogate pair counts once.
     */
    private const val MAX_TEXT_CODE_POINTS = 24

    fun evaluate(contextText: String, candidates: List<AssociationCandidate>): AssociationQualityResult {
        val decisions = ArrayList<AssociationQualityDecision>()
        // Only accepted display texts go in, so a rejected candidate never blocks a later one with
        // the same display text.
        val seenDisplayText = linkedSetOf<String>()
        // Punctuation candidates get a decision only in the fallback at the end.
        candidates.filterNot { it.source == AssociationSource.LOCAL_PUNCTUATION }.forEach { candidate ->
            val decision = decideText(contextText, candidate, seenDisplayText)
            decisions.add(decision)
            if (decision.accepted) seenDisplayText.add(candidate.displayText)
        }

        // Decisions keep input order, so the earliest accepted candidates fill the cap. Accepted
        // date candidates hide any accepted predict or rime ones.
        val dateCandidates = decisions.asSequence()
            .filter { it.accepted && it.candidate.source == AssociationSource.LOCAL_DATE }
            .map { it.candidate.copy(qualityScore = it.score) }
            .take(MAX_DATE_CANDIDATES)
            .toList()
        if (dateCandidates.isNotEmpty()) return finalized(dateCandidates, decisions)

        val predictCandidates = decisions.asSequence()
            .filter { it.accepted && it.candidate.source == AssociationSource.PREDICT }
            .map { it.candidate.copy(qualityScore = it.score) }
            .take(MAX_PREDICT_CANDIDATES)
            .toList()
        if (predictCandidates.isNotEmpty()) return finalized(predictCandidates, decisions)

        val rimeCandidates = decisions.asSequence()
            .filter { it.accepted && it.candidate.source == AssociationSource.RIME }
            .map { it.candidate.copy(qualityScore = it.score) }
            .take(MAX_RIME_CANDIDATES)
            .toList()
        if (rimeCandidates.isNotEmpty()) return finalized(rimeCandidates, decisions)

        // Reached only when no date, predict or rime candidate was accepted; only the first
        // non-blank punctuation candidate gets a decision.
        val punctuation = candidates.firstOrNull {
            it.source == AssociationSource.LOCAL_PUNCTUATION && it.text.isNotBlank()
        }
        if (punctuation == null) return AssociationQualityResult(emptyList(), decisions)

        // A context ending in "。" rejects the punctuation; an empty context gives null, which is
        // not true, so it is accepted.
        val punctuationRejection = when {
            contextText.lastOrNull()?.let(::isPunctuation) == true ->
                AssociationCandidateRejectionReason.PUNCTUATION_CONTEXT_END
            else -> null
        }
        // Score 0 is recorded, but the threshold is not applied to punctuation.
        decisions.add(
            AssociationQualityDecision(
                candidate = punctuation,
                score = 0,
                accepted = punctuationRejection == null,
                rejectionReason = punctuationRejection,
            )
        )
        return AssociationQualityResult(
            accepted = if (punctuationRejection == null) listOf(punctuation) else emptyList(),
            decisions = decisions,
        )
    }

    /**
     * Flips every accepted decision whose stableId is not among the shown candidates to
     * DISPLAY_LIMIT, so decisions agree with the accepted list.
     */
    private fun finalized(
        accepted: List<AssociationCandidate>,
        decisions: List<AssociationQualityDecision>,
    ): AssociationQualityResult {
        val acceptedStableIds = accepted.mapTo(linkedSetOf()) { it.stableId }
        val finalDecisions = decisions.map { decision ->
            if (decision.accepted && decision.candidate.stableId !in acceptedStableIds) {
                decision.copy(
                    accepted = false,
                    rejectionReason = AssociationCandidateRejectionReason.DISPLAY_LIMIT,
                )
            } else decision
        }
        return AssociationQualityResult(accepted, finalDecisions)
    }

    private fun decideText(
        contextText: String,
        candidate: AssociationCandidate,
        seenDisplayText: Set<String>,
    ): AssociationQualityDecision {
        val text = candidate.text
        // The first matching rule gives the reason, so a blank text reports BLANK rather than
        // PURE_PUNCTUATION.
        val rejection = when {
            // Leading or trailing whitespace also counts as blank.
            text.isBlank() || text != text.trim() ->
                AssociationCandidateRejectionReason.BLANK
            text.any { it.isISOControl() || it == '\uFFFD' || it == '\n' || it == '\r' } ->
                AssociationCandidateRejectionReason.INVALID_CHARACTER
            text.codePointCount(0, text.length) > MAX_TEXT_CODE_POINTS ->
                AssociationCandidateRejectionReason.TOO_LONG
            text == contextText -> AssociationCandidateRejectionReason.SAME_AS_CONTEXT
            // Duplicates are judged by displayText, while the other rules look at text.
            candidate.displayText in seenDisplayText -> AssociationCandidateRejectionReason.DUPLICATE
            text.all(::isPunctuation) -> AssociationCandidateRejectionReason.PURE_PUNCTUATION
            // Date candidates are exempt from needing a Han character.
            candidate.source != AssociationSource.LOCAL_DATE && text.none(::isHan) ->
                AssociationCandidateRejectionReason.NO_HAN_TEXT
            // Context "我们今天" rejects candidate "今天".
            contextText.endsWith(text) -> AssociationCandidateRejectionReason.REPEATS_CONTEXT_SUFFIX
            // A missing nativeIndex becomes Int.MAX_VALUE and is rejected.
            candidate.source == AssociationSource.RIME &&
                (candidate.nativeIndex ?: Int.MAX_VALUE) > 4 ->
                AssociationCandidateRejectionReason.NATIVE_RANK_TOO_LOW
            // LOCAL_PUNCTUATION would match here, but evaluate filters it out first.
            candidate.source != AssociationSource.RIME &&
                candidate.source != AssociationSource.PREDICT &&
                candidate.source != AssociationSource.LOCAL_DATE ->
                AssociationCandidateRejectionReason.SOURCE_NOT_ELIGIBLE
            else -> null
        }
        // The score is computed and recorded even for rejected candidates; a rule-based reason
        // takes precedence over BELOW_THRESHOLD.
        val score = score(contextText, candidate)
        val finalRejection = rejection
            ?: if (score < ACCEPTANCE_THRESHOLD) AssociationCandidateRejectionReason.BELOW_THRESHOLD else null
        return AssociationQualityDecision(
            candidate = candidate,
            score = score,
            accepted = finalRejection == null,
            rejectionReason = finalRejection,
        )
    }

    /**
     * Adds a base from the source, a weight from the Han count of the context, and a length
     * adjustment.
     */
    private fun score(contextText: String, candidate: AssociationCandidate): Int {
        val source = when (candidate.source) {
            AssociationSource.LOCAL_DATE -> 100
            AssociationSource.PREDICT -> 100
            // Index 2 can reach at most 64+8+2=74, so only indices 0 and 1 can pass; index 1
            // passes only with at least 4 Han characters in the context (72+8=80).
            AssociationSource.RIME -> when (candidate.nativeIndex) {
                0 -> 80
                1 -> 72
                2 -> 64
                3, 4 -> 48
                else -> 0
            }
            AssociationSource.LOCAL_PUNCTUATION -> 0
        }
        val chineseContextCount = contextText.count(::isHan)
        val contextWeight = when {
            chineseContextCount >= 4 -> 8
            chineseContextCount >= 2 -> 2
            // A single Han character in the context costs 20, which sinks RIME index 0 to 60 plus
            // the length adjustment.
            chineseContextCount == 1 -> -20
            else -> 0
        }
        val codePointCount = candidate.text.codePointCount(0, candidate.text.length)
        val lengthPenalty = when {
            // Lengths 1, 7 and 8 get no adjustment; a predict or date candidate longer than 8
            // after a one-Han context scores 100-20-8=72 and fails.
            codePointCount in 2..6 -> 2
            codePointCount > 8 -> -8
            else -> 0
        }
        return source + contextWeight + lengthPenalty
    }

    /**
     * Tests single UTF-16 units, so Han characters outside the Basic Multilingual Plane are not
     * counted.
     */
    private fun isHan(character: Char): Boolean = character.code in 0x3400..0x9FFF

    /**
     * Relies on Unicode general categories, so symbols such as "+" or currency signs are not
     * punctuation.
     */
    private fun isPunctuation(character: Char): Boolean {
        return when (Character.getType(character)) {
            Character.CONNECTOR_PUNCTUATION.toInt(),
            Character.DASH_PUNCTUATION.toInt(),
            Character.START_PUNCTUATION.toInt(),
            Character.END_PUNCTUATION.toInt(),
            Character.INITIAL_QUOTE_PUNCTUATION.toInt(),
            Character.FINAL_QUOTE_PUNCTUATION.toInt(),
            Character.OTHER_PUNCTUATION.toInt() -> true
            else -> false
        }
    }
}
