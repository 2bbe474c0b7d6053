/*
 * Builds association snapshots, the suggestions offered after text is committed, by merging RIME
 * candidates, prediction lookups and local candidate drafts into one ordered list.
 * composePredictions calls compose repeatedly, first with local drafts only and then once per
 * recall key, and stops at the first snapshot that contains a date or prediction item. compose
 * orders everything through composeIdentitySnapshot and then filters it, either with
 * AssociationQualityGate or with a legacy rule set. Each candidate gets a stable id built from
 * generation, source and index.
 */
package com.valmetia.inputmethod.association

object AssociationComposer {
    /**
     * Number of leading RIME candidates placed ahead of the local drafts; any RIME candidates past
     * this count go after them.
     */
    private const val RIME_HEAD_SIZE = 5

    fun composePredictions(
        generation: Long,
        contextSignature: String,
        contextText: String,
        committedText: String,
        localCandidates: List<AssociationCandidateDraft>,
        qualityGateEnabled: Boolean = true,
        lookup: (String) -> List<String>,
    ): AssociationSnapshot {
        // The first pass runs without predictions, so a surviving local date candidate skips every
        // lookup call.
        var lastSnapshot = compose(
            generation = generation,
            contextSignature = contextSignature,
            contextText = contextText,
            rimeCandidates = emptyList(),
            predictionCandidates = emptyList(),
            localCandidates = localCandidates,
            qualityGateEnabled = qualityGateEnabled,
        )
        if (lastSnapshot.items.any { it.source == AssociationSource.LOCAL_DATE }) {
            return lastSnapshot
        }
        val recallKeys = AssociationPredictionKeyStrategy.recallKeys(contextText, committedText)
        // Keys are tried in order and each pass replaces the previous snapshot, so when no key
        // yields a PREDICT item the snapshot from the last key is returned, or the local-only one
        // if there are no keys.
        for (recallKey in recallKeys) {
            val predictions = lookup(recallKey)
            lastSnapshot = compose(
                generation = generation,
                contextSignature = contextSignature,
                contextText = contextText,
                rimeCandidates = emptyList(),
                predictionCandidates = predictions,
                localCandidates = localCandidates,
                qualityGateEnabled = qualityGateEnabled,
            )
            if (lastSnapshot.items.any { it.source == AssociationSource.PREDICT }) {
                return lastSnapshot
            }
        }
        return lastSnapshot
    }

    fun compose(
        generation: Long,
        contextSignature: String,
        contextText: String = "",
        rimeCandidates: List<String>,
        predictionCandidates: List<String> = emptyList(),
        localCandidates: List<AssociationCandidateDraft>,
        qualityGateEnabled: Boolean = true,
    ): AssociationSnapshot {
        val identitySnapshot = composeIdentitySnapshot(
            generation = generation,
            contextSignature = contextSignature,
            contextText = contextText,
            rimeCandidates = rimeCandidates,
            predictionCandidates = predictionCandidates,
            localCandidates = localCandidates,
        )
        if (qualityGateEnabled) {
            val qualityResult = AssociationQualityGate.evaluate(contextText, identitySnapshot.items)
            // rawCandidateCount keeps the count from before the gate, while items holds only the accepted
            // ones.
            return identitySnapshot.copy(
                items = qualityResult.accepted,
                qualityDecisions = qualityResult.decisions,
                rawCandidateCount = identitySnapshot.items.size,
            )
        }

        // Legacy order is date, then prediction, then RIME; other local sources only reach the
        // result through the punctuation fallback below.
        val legacyItems = buildList {
            addAll(identitySnapshot.items.filter { it.source == AssociationSource.LOCAL_DATE })
            addAll(identitySnapshot.items.filter { it.source == AssociationSource.PREDICT })
            addAll(identitySnapshot.items.filter { it.source == AssociationSource.RIME })
        }
        // Without the quality gate, fall back to a single punctuation candidate when no text qualifies.
        val items = legacyItems.asSequence()
            .filter { item -> isLegacyQualifiedText(item.text, contextText) }
            .distinctBy { it.text }
            .take(3)
            .toList()
            .ifEmpty {
                identitySnapshot.items.asSequence()
                    .filter { it.source == AssociationSource.LOCAL_PUNCTUATION }
                    .filter { it.text.isNotBlank() }
                    .distinctBy { it.text }
                    .take(1)
                    .toList()
            }
            .take(5)
        return identitySnapshot.copy(items = items)
    }

    fun composeIdentitySnapshot(
        generation: Long,
        contextSignature: String,
        contextText: String = "",
        rimeCandidates: List<String>,
        predictionCandidates: List<String> = emptyList(),
        localCandidates: List<AssociationCandidateDraft>,
    ): AssociationSnapshot {
        // RIME candidates keep nativeIndex, their position in RIME's own list, which local and
        // prediction candidates do not have.
        val rimeBase = rimeCandidates.mapIndexed { index, text ->
            AssociationCandidate(
                stableId = stableId(generation, AssociationSource.RIME, index),
                text = text,
                source = AssociationSource.RIME,
                nativeIndex = index,
                generation = generation,
            )
        }
        val localBase = localCandidates.mapIndexed { index, draft ->
            AssociationCandidate(
                stableId = stableId(generation, draft.source, index),
                text = draft.text,
                source = draft.source,
                nativeIndex = null,
                generation = generation,
            )
        }
        // The id uses the index in the raw prediction list, so dropped predictions leave gaps in
        // the PREDICT ids.
        val predictionBase = predictionCandidates.mapIndexedNotNull { index, text ->
            val completion = predictionCompletion(contextText, text) ?: return@mapIndexedNotNull null
            AssociationCandidate(
                stableId = stableId(generation, AssociationSource.PREDICT, index),
                text = completion.commitText,
                source = AssociationSource.PREDICT,
                nativeIndex = null,
                generation = generation,
                displayText = completion.displayText,
            )
        }
        // Example: one prediction, seven RIME and two local drafts give P0, R0 to R4, L0, L1, R5,
        // R6.
        val items = buildList {
            addAll(predictionBase)
            addAll(rimeBase.take(RIME_HEAD_SIZE))
            addAll(localBase)
            addAll(rimeBase.drop(RIME_HEAD_SIZE))
        }

        return AssociationSnapshot(
            generation = generation,
            contextSignature = contextSignature,
            items = items,
        )
    }

    /**
     * Rejects text that is blank after trimming, longer than 16 code points, contains control or
     * replacement characters, equals the context, or has no letter or digit.
     */
    private fun isLegacyQualifiedText(text: String, contextText: String): Boolean {
        val normalized = text.trim()
        if (normalized.isEmpty()) return false
        // Counting code points makes a surrogate pair count as one character.
        if (normalized.codePointCount(0, normalized.length) > 16) return false
        if (normalized.any { Character.isISOControl(it) || it == '\uFFFD' }) return false
        // The comparison is against the untrimmed context, so it only matches when the context has
        // no surrounding whitespace.
        if (normalized == contextText) return false
        return normalized.any { Character.isLetterOrDigit(it) }
    }

    /**
     * Example: generation 42, source RIME, index 3 gives "42:RIME:3"; local drafts share one index
     * sequence even when their sources differ.
     */
    private fun stableId(
        generation: Long,
        source: AssociationSource,
        sourceIndex: Int,
    ): String =
        "$generation:${source.name}:$sourceIndex"

    /**
     * Strips any overlap between the end of the context and the start of the prediction. Example:
     * context "good mor" and prediction "morning" overlap by 3 characters ("mor"), giving commit
     * text "ning" and display text "good morning". With no overlap the whole prediction is
     * appended.
     */
    private fun predictionCompletion(contextText: String, predictionText: String): PredictionCompletion? {
        val context = contextText.trim()
        val prediction = predictionText.trim()
        if (prediction.isEmpty()) return null
        if (context.isEmpty()) {
            return PredictionCompletion(commitText = prediction, displayText = prediction)
        }
        // Longest suffix of the context that is also a prefix of the prediction.
        val overlap = (minOf(context.length, prediction.length) downTo 1).firstOrNull { length ->
            context.regionMatches(
                context.length - length,
                prediction,
                0,
                length,
            )
        } ?: 0
        val suffix = prediction.drop(overlap)
        // A prediction that is fully contained at the end of the context adds nothing, so it is
        // dropped.
        if (suffix.isEmpty()) return null
        return PredictionCompletion(
            commitText = suffix,
            displayText = context + suffix,
        )
    }

    /**
     * commitText is what gets inserted, while displayText shows the trimmed context followed by
     * that completion.
     */
    private data class PredictionCompletion(
        val commitText: String,
        val displayText: String,
    )
}
