/*
 * Keeps one dictated hypothesis with its surrounding context, watches later states of the editor
 * in one of three ways, and records the user's edit as a reference text plus correction pairs. The
 * snapshot overload of observe follows the field through fullFieldState, the cursor overload finds
 * the region through context anchors, and observeImeOwnedEdit takes the edited text directly. Each
 * observation writes lastObservationDecision and, once past its early checks, sets verified,
 * contextInvalidated and latestReference. finalizeEvaluation reads that shared state and reports
 * UNKNOWN until some observation has verified the session with a region that passed the likeness
 * check.
 */
package com.valmetia.imemodule.voice.learning

import java.text.Normalizer
import java.util.Locale
import kotlin.math.max
import kotlin.math.min

internal class VoiceEditLearningSession(
    private val hypothesisText: String,
    private val leftContext: String,
    private val rightContext: String,
    val editorKey: String,
    initialFieldSnapshot: VoiceFieldSnapshot? = null,
) {
    /**
     * Becomes true once any observation gets past its early checks, so the "waiting for commit"
     * checks apply only before that.
     */
    private var verified = false
    /**
     * Set when the last observed region fails the likeness check, which makes finalizeEvaluation
     * return UNKNOWN.
     */
    private var contextInvalidated = false
    private var latestReference: String? = null
    /**
     * When from returns null, the snapshot overload of observe always reports REGION_NOT_FOUND.
     */
    private var fullFieldState = VoiceFullFieldState.from(initialFieldSnapshot, hypothesisText)
    var lastObservationDecision: VoiceObservationDecision = VoiceObservationDecision.NOT_OBSERVED
        private set

    fun observe(
        fieldSnapshot: VoiceFieldSnapshot,
        existingDictionary: List<String>,
    ): VoiceLearningObservation? {
        // The local copy allows the smart cast, and later reads in this call keep this value even
        // after the property is rebased below.
        val fullFieldState = fullFieldState
        if (fullFieldState == null) {
            lastObservationDecision = VoiceObservationDecision.REGION_NOT_FOUND
            return null
        }
        // A snapshot that is invalid or starts at another offset is not matched against the
        // tracked region.
        if (!fieldSnapshot.isValid || fieldSnapshot.startOffset != fullFieldState.startOffset) {
            lastObservationDecision = VoiceObservationDecision.REGION_NOT_FOUND
            return null
        }

        // Before verification, a field still equal to its pre-commit text means the dictation has
        // not landed yet.
        if (!verified && fieldSnapshot.text == fullFieldState.preCommitText) {
            lastObservationDecision = VoiceObservationDecision.WAITING_FOR_INITIAL_COMMIT
            return null
        }

        val resolution = VoiceFullFieldRegionResolver.resolve(
            expectedText = fullFieldState.expectedText,
            voiceStart = fullFieldState.voiceStart,
            voiceEnd = fullFieldState.voiceEnd,
            currentText = fieldSnapshot.text,
        )
        if (resolution == null) {
            lastObservationDecision = VoiceObservationDecision.REGION_NOT_FOUND
            return null
        }
        // Stores the rebased expectation so the next observation resolves against the field as it
        // now stands.
        resolution.rebasedExpectedText?.let { rebasedExpectedText ->
            this.fullFieldState = fullFieldState.copy(
                expectedText = rebasedExpectedText,
                voiceStart = resolution.rebasedVoiceStart,
                voiceEnd = resolution.rebasedVoiceEnd,
            )
        }
        val finalText = resolution.regionText
        // Whitespace and zero-width characters are ignored, so "hello world" against "helloworld"
        // counts as unchanged.
        val changed = finalText.normalizeSnapshot() != hypothesisText.normalizeSnapshot()
        // Pairs are taken only when the resolver says the voice span itself was edited, and are
        // drawn from the whole field text.
        val semanticPairs = if (changed && resolution.voiceEdited) {
            VoiceCorrectionLearner.extractPairs(fullFieldState.expectedText, fieldSnapshot.text, existingDictionary)
        } else {
            emptyList()
        }
        // The whole-replacement pair is a fallback, used only when the full voice span was
        // replaced and no finer pairs were found.
        val explicitWholeReplacement = if (changed && resolution.wholeVoiceReplaced && semanticPairs.isEmpty()) {
            VoiceCorrectionLearner.extractExplicitWholeReplacementPair(hypothesisText, finalText)
        } else {
            null
        }
        val correctionPairs = listOfNotNull(explicitWholeReplacement) + semanticPairs
        val learned = correctionPairs.map(VoiceCorrectionPair::target)
        // An explicit replacement keeps the region valid even when the text fails the likeness
        // test.
        val evaluationRegionValid = isLikelyVoiceRegion(finalText) || explicitWholeReplacement != null
        contextInvalidated = !evaluationRegionValid
        verified = true
        latestReference = finalText
        // The branches are checked in order, so an unchanged text is UNCHANGED even when it is out
        // of scope.
        lastObservationDecision = when {
            !changed -> VoiceObservationDecision.UNCHANGED
            !evaluationRegionValid -> VoiceObservationDecision.EDITED_OUTSIDE_EVALUATION_SCOPE
            learned.isNotEmpty() -> VoiceObservationDecision.EDITED_WITH_CANDIDATE
            else -> VoiceObservationDecision.EDITED_NO_CANDIDATE
        }
        return VoiceLearningObservation(
            referenceText = finalText,
            learnedWords = learned,
            changed = changed,
            correctionPairs = correctionPairs,
        )
    }

    fun observe(
        textBeforeCursor: String,
        textAfterCursor: String,
        existingDictionary: List<String>,
    ): VoiceLearningObservation? {
        // When no region can be located, the session state stays untouched.
        val region = VoiceEditRegionResolver.resolve(
            hypothesisText = hypothesisText,
            leftContext = leftContext,
            rightContext = rightContext,
            textBeforeCursor = textBeforeCursor,
            textAfterCursor = textAfterCursor,
        ) ?: run {
            lastObservationDecision = VoiceObservationDecision.REGION_NOT_FOUND
            return null
        }
        // Before verification, a whole-field region must equal the hypothesis exactly, without
        // normalization, or the field is taken to hold other text.
        if (
            region.method == VoiceEditRegionMethod.WHOLE_FIELD &&
            !verified &&
            region.text != hypothesisText
        ) {
            lastObservationDecision = VoiceObservationDecision.INITIAL_SNAPSHOT_MISMATCH
            return null
        }
        // A one-sided region that already differs cannot separate the edit from nearby text:
        // before verification it waits, and afterwards it is observed but never valid and gets no
        // whole-replacement pair.
        val changedBeforeIdentity = region.method == VoiceEditRegionMethod.ONE_SIDED_ANCHOR &&
            region.text != hypothesisText
        if (changedBeforeIdentity && !verified) {
            lastObservationDecision = VoiceObservationDecision.WAITING_FOR_INITIAL_COMMIT
            return null
        }
        val edited = region.text.normalizeSnapshot() != hypothesisText.normalizeSnapshot()
        val semanticPairs = if (edited) {
            VoiceCorrectionLearner.extractPairs(hypothesisText, region.text, existingDictionary)
        } else {
            emptyList()
        }
        val explicitWholeReplacement = if (edited && !changedBeforeIdentity && semanticPairs.isEmpty()) {
            VoiceCorrectionLearner.extractExplicitWholeReplacementPair(hypothesisText, region.text)
        } else {
            null
        }
        val correctionPairs = listOfNotNull(explicitWholeReplacement) + semanticPairs
        val learned = correctionPairs.map(VoiceCorrectionPair::target)
        val regionValid = !changedBeforeIdentity &&
            (isLikelyVoiceRegion(region.text) || explicitWholeReplacement != null)
        contextInvalidated = !regionValid
        verified = true
        latestReference = region.text
        lastObservationDecision = when {
            !edited -> VoiceObservationDecision.UNCHANGED
            !regionValid -> VoiceObservationDecision.EDITED_OUTSIDE_EVALUATION_SCOPE
            learned.isNotEmpty() -> VoiceObservationDecision.EDITED_WITH_CANDIDATE
            else -> VoiceObservationDecision.EDITED_NO_CANDIDATE
        }
        return VoiceLearningObservation(
            referenceText = region.text,
            learnedWords = learned,
            changed = edited,
            correctionPairs = correctionPairs,
        )
    }

    fun observeImeOwnedEdit(
        editedVoiceText: String,
        existingDictionary: List<String>,
    ): VoiceLearningObservation {
        // An empty edit means the dictated text was removed; it counts as changed, yields no
        // candidates and stays valid for evaluation.
        if (editedVoiceText.isEmpty()) {
            verified = true
            contextInvalidated = false
            latestReference = editedVoiceText
            lastObservationDecision = VoiceObservationDecision.EDITED_NO_CANDIDATE
            return VoiceLearningObservation(editedVoiceText, emptyList(), true)
        }
        val edited = editedVoiceText.normalizeSnapshot() != hypothesisText.normalizeSnapshot()
        val semanticPairs = if (edited) {
            VoiceCorrectionLearner.extractPairs(hypothesisText, editedVoiceText, existingDictionary)
        } else {
            emptyList()
        }
        val explicitWholeReplacement = if (edited && semanticPairs.isEmpty()) {
            VoiceCorrectionLearner.extractExplicitWholeReplacementPair(hypothesisText, editedVoiceText)
        } else {
            null
        }
        val correctionPairs = listOfNotNull(explicitWholeReplacement) + semanticPairs
        val learned = correctionPairs.map(VoiceCorrectionPair::target)
        // The formatting pair goes first in the returned pairs but is kept out of learnedWords.
        val formattingPair = VoiceCorrectionLearner.extractExactFormattingPair(
            originalText = hypothesisText,
            editedText = editedVoiceText,
            semanticPairs = semanticPairs,
        )
        // IME-owned edits need no region check, so the context always stays valid here.
        verified = true
        contextInvalidated = false
        latestReference = editedVoiceText
        lastObservationDecision = when {
            !edited -> VoiceObservationDecision.UNCHANGED
            learned.isNotEmpty() -> VoiceObservationDecision.EDITED_WITH_CANDIDATE
            else -> VoiceObservationDecision.EDITED_NO_CANDIDATE
        }
        return VoiceLearningObservation(
            referenceText = editedVoiceText,
            learnedWords = learned,
            changed = edited,
            correctionPairs = listOfNotNull(formattingPair) + correctionPairs,
        )
    }

    fun finalizeEvaluation(): VoiceEvaluationOutcome {
        if (!verified || contextInvalidated) {
            return VoiceEvaluationOutcome(status = VoiceEvaluationOutcome.Status.UNKNOWN)
        }

        // After an earlier finalize has cleared the reference, the hypothesis is compared with
        // itself.
        val reference = latestReference ?: hypothesisText
        val evaluation = VoiceWerCalculator.calculate(hypothesisText, reference)
            ?: return VoiceEvaluationOutcome(status = VoiceEvaluationOutcome.Status.UNCALCULABLE)
        val normalizedHypothesis = normalizeWerComparison(hypothesisText)
        val normalizedReference = normalizeWerComparison(reference)
        // A positive distance means the words changed; with distance 0, "Hello" and "hello" both
        // normalize to "hello" and give NO_EDIT.
        val status = when {
            evaluation.editDistance > 0 -> VoiceEvaluationOutcome.Status.EDITED
            normalizedHypothesis == normalizedReference -> VoiceEvaluationOutcome.Status.NO_EDIT
            else -> VoiceEvaluationOutcome.Status.FORMAT_ONLY
        }
        // Only a computed outcome clears the reference; UNKNOWN and UNCALCULABLE leave it in
        // place.
        clearText()
        return VoiceEvaluationOutcome(status = status, result = evaluation)
    }

    private fun clearText() {
        latestReference = null
    }

    private fun isLikelyVoiceRegion(candidate: String): Boolean {
        val hypothesis = hypothesisText.normalizeSnapshot()
        val value = candidate.normalizeSnapshot()
        if (hypothesis.isEmpty() || value.isEmpty()) return false
        // A 5-character hypothesis allows 48 characters; a 20-character one allows 80.
        val maximumLength = max(48, hypothesis.length * 4)
        if (value.length > maximumLength) return false
        if (value == hypothesis) return true
        if (hypothesis.length <= 12) {
            // Short dictations: accept when enough of the hypothesis' distinct
            // characters also appear in the candidate.
            val characters = hypothesis.toSet()
            // For "abcd", 2 shared characters give 0.5 and fail, while 3 give 0.75 and pass.
            val sharedCharacters = characters.count(value::contains)
            return characters.isNotEmpty() && sharedCharacters.toDouble() / characters.size >= 0.55
        }

        // The anchor is a quarter of the hypothesis, clamped to 6..16: 13 characters give 6, 40
        // give 10, and 100 give 16; the candidate passes if it holds the prefix or suffix of that
        // length.
        val anchorLength = min(16, max(6, hypothesis.length / 4))
        return value.contains(hypothesis.take(anchorLength)) ||
            value.contains(hypothesis.takeLast(anchorLength))
    }

    // Drops whitespace and zero-width characters before comparing texts.
    private fun String.normalizeSnapshot(): String =
        replace(Regex("[\\s\\u200B-\\u200D\\u2060\\uFEFF]"), "")

    /**
     * NFKC folds compatibility forms such as full-width letters before a locale-independent
     * lowercase.
     */
    private fun normalizeWerComparison(value: String): String =
        Normalizer.normalize(value, Normalizer.Form.NFKC).lowercase(Locale.ROOT)
}
