/*
 * Deduplicates messages that appear in two overlapping OCR captures of a conversation. appendNew
 * trims the start of a new capture that repeats the end of the existing list. mergeTimeline also
 * detects when one list lies inside the other, and when the new capture belongs before the
 * existing list. Both rely on equivalent, which compares direction and text and tolerates small
 * edit-distance differences, and on one reliability rule: an overlap counts only if it spans
 * minSequenceOverlap messages or is a single long message.
 */
package com.valmetia.imemodule.communication.parser

import com.valmetia.imemodule.communication.model.RecognizedMessage
import kotlin.math.abs

/**
 * Merges overlapping lists of OCR-recognized messages into a single timeline.
 */
class ConversationOverlapMerger(
    private val config: Config = Config(),
) {
    /**
     * The thresholds are validated once in init, so an invalid combination fails at construction
     * rather than during a merge.
     */
    data class Config(
        val minSequenceOverlap: Int = 2,
        val longAnchorMinLength: Int = 12,
        val fuzzyMatchMinLength: Int = 8,
        val minFuzzySimilarity: Float = 0.86f,
        val maxFuzzyLengthDifference: Int = 2,
    ) {
        init {
            require(minSequenceOverlap >= 1) { "minSequenceOverlap must be positive" }
            require(longAnchorMinLength >= 1) { "longAnchorMinLength must be positive" }
            require(fuzzyMatchMinLength >= 1) { "fuzzyMatchMinLength must be positive" }
            require(minFuzzySimilarity in 0f..1f) { "minFuzzySimilarity must be between zero and one" }
            require(maxFuzzyLengthDifference >= 0) { "maxFuzzyLengthDifference must not be negative" }
        }
    }

    /**
     * Returns [current] without the longest prefix that repeats the end of [existing] when that overlap is
     * reliable; otherwise returns [current] unchanged.
     */
    fun appendNew(
        existing: List<RecognizedMessage>,
        current: List<RecognizedMessage>,
    ): List<RecognizedMessage> {
        if (existing.isEmpty() || current.isEmpty()) return current
        val maximumOverlap = minOf(existing.size, current.size)
        // Each length pairs the last n of existing with the first n of current, and lengths that
        // do not match yield 0. For existing [A,B,C] and current [B,C,D], length 2 matches but
        // length 3 fails (A against B), so the result is 2.
        val exactOverlap = (1..maximumOverlap).maxOfOrNull { overlap ->
            val aligned = existing.takeLast(overlap).zip(current.take(overlap))
            overlap.takeIf { aligned.all { (old, latest) -> equivalent(old, latest) } } ?: 0
        } ?: 0
        val reliableOverlap = when {
            exactOverlap >= config.minSequenceOverlap -> true
            // A one-message overlap is trusted only when its text is long, so a repeated short
            // reply is not dropped as a duplicate.
            exactOverlap == 1 && current.first().normalizedText.length >= config.longAnchorMinLength -> true
            else -> false
        }
        // In the [A,B,C] / [B,C,D] example this returns [D].
        return if (reliableOverlap) current.drop(exactOverlap) else current
    }

    /**
     * Merges two message lists in either backward or forward order when their overlap is reliable.
     */
    fun mergeTimeline(
        existing: List<RecognizedMessage>,
        current: List<RecognizedMessage>,
    ): List<RecognizedMessage> {
        if (existing.isEmpty()) return current
        if (current.isEmpty()) return existing
        // If the existing list lies wholly inside the current one, the current list already holds
        // every message.
        val currentInsertionPoint = reliableContainedStart(container = current, candidate = existing)
        if (currentInsertionPoint != null) return current
        val existingInsertionPoint = reliableContainedStart(container = existing, candidate = current)
        if (existingInsertionPoint != null) return existing
        // Edge overlaps are tried only after both containment checks, and appending is preferred
        // over prepending.
        val appendedOverlap = reliableEdgeOverlap(left = existing, right = current)
        if (appendedOverlap > 0) return existing + current.drop(appendedOverlap)
        val prependedOverlap = reliableEdgeOverlap(left = current, right = existing)
        if (prependedOverlap > 0) return current + existing.drop(prependedOverlap)
        // Without a reliable overlap both lists are kept in full, even if some messages repeat.
        return existing + current
    }

    private fun reliableContainedStart(
        container: List<RecognizedMessage>,
        candidate: List<RecognizedMessage>,
    ): Int? {
        if (candidate.size > container.size) return null
        // The first matching offset is returned. Reliability depends only on the candidate's size,
        // so a short candidate fails at every offset.
        for (start in 0..(container.size - candidate.size)) {
            val matches = candidate.indices.all { offset ->
                equivalent(candidate[offset], container[start + offset])
            }
            if (matches && reliableOverlap(candidate)) return start
        }
        return null
    }

    private fun reliableEdgeOverlap(
        left: List<RecognizedMessage>,
        right: List<RecognizedMessage>,
    ): Int {
        val maximum = minOf(left.size, right.size)
        var best = 0
        for (size in 1..maximum) {
            val matches = left.takeLast(size).zip(right.take(size)).all { (old, latest) ->
                equivalent(old, latest)
            }
            // Larger sizes overwrite smaller ones, so the longest reliable overlap wins and 0
            // means none.
            if (matches && reliableOverlap(right.take(size))) best = size
        }
        return best
    }

    private fun reliableOverlap(messages: List<RecognizedMessage>): Boolean =
        messages.size >= config.minSequenceOverlap ||
            (messages.size == 1 && messages.single().normalizedText.length >= config.longAnchorMinLength)

    private fun equivalent(first: RecognizedMessage, second: RecognizedMessage): Boolean {
        if (first.direction != second.direction) return false
        val firstText = first.normalizedText
        val secondText = second.normalizedText
        if (firstText == secondText) return true
        // Texts shorter than fuzzyMatchMinLength must match exactly.
        if (minOf(firstText.length, secondText.length) < config.fuzzyMatchMinLength) return false
        val maximumLength = maxOf(firstText.length, secondText.length, 1)
        if (abs(firstText.length - secondText.length) > config.maxFuzzyLengthDifference) return false
        // For two 10-character texts that differ by one substitution, the distance is 1 and
        // similarity is 0.9, which passes the default 0.86. With two substitutions, similarity is
        // 0.8 and the match fails.
        val similarity = 1f - levenshteinDistance(firstText, secondText) / maximumLength.toFloat()
        return similarity >= config.minFuzzySimilarity
    }

    private fun levenshteinDistance(left: String, right: String): Int {
        if (left.isEmpty()) return right.length
        if (right.isEmpty()) return left.length
        // Only two rows of the edit-distance table are kept. The previous row starts as the cost
        // of deleting each prefix of right.
        var previous = IntArray(right.length + 1) { it }
        var current = IntArray(right.length + 1)
        for (leftIndex in left.indices) {
            current[0] = leftIndex + 1
            for (rightIndex in right.indices) {
                val substitution = if (left[leftIndex] == right[rightIndex]) 0 else 1
                current[rightIndex + 1] = minOf(
                    current[rightIndex] + 1,
                    previous[rightIndex + 1] + 1,
                    previous[rightIndex] + substitution,
                )
            }
            // The rows are swapped instead of reallocated. After the last swap the finished row is
            // in previous.
            val rotated = previous
            previous = current
            current = rotated
        }
        return previous[right.length]
    }
}
