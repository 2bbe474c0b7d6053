/*
 * Runs one voice post-edit learning session at a time: start finalizes any previous session, then
 * host snapshots and IME-owned edits go through the session's observe methods together with the
 * dictionary's recent words. Each result is traced to the metrics store and offered to a pending
 * buffer that keeps one candidate, and commitPendingLearning writes that candidate to the
 * correction-pair and dictionary stores when auto-learn is on. finalize commits pending learning,
 * ends the session, records its evaluation outcome with the learned-word count, and logs aggregate
 * accuracy.
 */
package com.valmetia.imemodule.voice.learning

import android.util.Log
import com.valmetia.imemodule.voice.dictionary.VoiceCorrectionPairStore
import com.valmetia.imemodule.voice.dictionary.VoiceDictionaryStore
import java.util.Locale

class VoicePostEditRuntime(
    private val dictionaryStore: VoiceDictionaryStore,
    private val correctionPairStore: VoiceCorrectionPairStore,
    private val metricsStore: VoiceAccuracyMetricsStore,
    private val autoLearnEnabled: () -> Boolean
) {
    companion object {
        private const val METRICS_TAG = "VoiceLearningMetrics"
    }

    private var activeSession: VoiceEditLearningSession? = null
    /**
     * Counts distinct learned targets across all commits in the current session; start and
     * finalize reset it to zero.
     */
    private var learnedWordCount = 0
    private val pendingLearning = VoicePendingLearningBuffer()

    fun start(
        hypothesisText: String,
        leftContext: String,
        rightContext: String,
        editorKey: String,
        initialFieldSnapshot: VoiceFieldSnapshot? = null
    ) {
        // Closing the previous session first commits its pending learning and records its metrics
        // before any state is replaced.
        finalize("new_voice_input")
        activeSession = VoiceEditLearningSession(hypothesisText, leftContext, rightContext, editorKey, initialFieldSnapshot)
        learnedWordCount = 0
        // The hypothesis becomes the buffer's baseline for judging whether host reports refine IME
        // edits.
        pendingLearning.reset(hypothesisText)
        metricsStore.recordSessionStart(hypothesisText.length, leftContext.isNotEmpty(), rightContext.isNotEmpty(), initialFieldSnapshot != null)
        metricLog("action=session_start length=${hypothesisText.length} hasLeft=${leftContext.isNotEmpty()} hasRight=${rightContext.isNotEmpty()} fullField=${initialFieldSnapshot != null}")
    }

    fun isActiveFor(editorKey: String): Boolean = activeSession?.editorKey == editorKey

    fun observe(editorKey: String, textBeforeCursor: String, textAfterCursor: String): Boolean {
        // When there is no active session, or the session belongs to a different editor, the
        // observation is ignored and false is returned.
        val session = activeSession?.takeIf { it.editorKey == editorKey } ?: return false
        val observation = session.observe(textBeforeCursor, textAfterCursor, dictionaryStore.recentWords())
        return handleObservation(session, observation, "host_anchor")
    }

    fun observe(editorKey: String, fieldSnapshot: VoiceFieldSnapshot): Boolean {
        val session = activeSession?.takeIf { it.editorKey == editorKey } ?: return false
        val observation = session.observe(fieldSnapshot, dictionaryStore.recentWords())
        return handleObservation(session, observation, "host_full")
    }

    fun observeImeOwnedEdit(editorKey: String, editedVoiceText: String): Boolean {
        val session = activeSession?.takeIf { it.editorKey == editorKey } ?: return false
        val observation = session.observeImeOwnedEdit(editedVoiceText, dictionaryStore.recentWords())
        return handleObservation(session, observation, "ime")
    }

    internal fun recordImeTrackerTrace(
        action: String,
        captured: Boolean,
        state: VoiceImeEditTracker.DiagnosticState?
    ) {
        metricsStore.recordImeTrackerTrace(action, captured, state)
    }

    private fun handleObservation(
        session: VoiceEditLearningSession,
        observation: VoiceLearningObservation?,
        source: String = "host"
    ): Boolean {
        metricsStore.recordObservationTrace(
            session.lastObservationDecision,
            observation?.changed == true,
            observation?.learnedWords?.size ?: 0,
            source
        )
        metricLog(
            "action=observe source=$source decision=${session.lastObservationDecision.name.lowercase(Locale.ROOT)} changed=${observation?.changed == true} candidates=${observation?.learnedWords?.size ?: 0}"
        )
        // Only the source string "ime" counts as the IME, so both "host_anchor" and "host_full"
        // are treated as host reports. The return value tells whether the observation became the
        // pending one.
        return pendingLearning.offer(
            observation,
            if (source == "ime") VoicePendingLearningBuffer.Source.IME else VoicePendingLearningBuffer.Source.HOST
        )
    }

    fun commitPendingLearning(reason: String) {
        // take clears the buffer, so an observation that is skipped here is discarded rather than
        // retried.
        val observation = pendingLearning.take() ?: return
        if (!autoLearnEnabled() || observation.learnedWords.isEmpty()) {
            metricLog("action=auto_learn_skipped reason=$reason candidates=${observation.learnedWords.size}")
            return
        }
        val changedPairs = correctionPairStore.upsertAll(observation.correctionPairs)
        val added = dictionaryStore.learnAll(observation.learnedWords).addedWords
        val visibleTargets = observation.learnedWords.toSet()
        // Combines newly added dictionary words with changed correction pairs whose target is
        // among the observation's words, without duplicates. For example, added [a] and pair
        // targets [a, b, z] with learned words [a, b] give [a, b], so 2 is added to the count.
        val learnedTargets = (added + changedPairs.map { it.target }.filter { visibleTargets.contains(it) }).distinct()
        if (learnedTargets.isNotEmpty()) {
            learnedWordCount += learnedTargets.size
            metricLog("action=auto_learn reason=$reason words=${added.size} pairs=${changedPairs.size}")
        }
    }

    fun finalize(reason: String) {
        val session = activeSession ?: return
        // Pending learning is committed while the session is still active.
        commitPendingLearning("finalize:$reason")
        // The session is cleared before evaluation, so isActiveFor and observe reject any further
        // calls for it.
        activeSession = null
        val outcome = session.finalizeEvaluation()
        metricsStore.record(outcome, learnedWordCount)
        metricsStore.recordFinalizationTrace(reason, outcome)
        val aggregate = metricsStore.snapshot()
        metricLog(
            "action=wer_finalize reason=$reason status=${outcome.status.name.lowercase(Locale.ROOT)} " +
                "wer=${outcome.result?.wer ?: -1.0} substitutions=${outcome.result?.substitutionCount ?: 0} " +
                "deletions=${outcome.result?.deletionCount ?: 0} insertions=${outcome.result?.insertionCount ?: 0} " +
                "referenceTokens=${outcome.result?.referenceTokenCount ?: 0} learned=$learnedWordCount " +
                "aggregateSamples=${aggregate.evaluatedSampleCount} " +
                "aggregateAccuracy=${aggregate.approximateAccuracyPercent ?: -1} " +
                "aggregateUnknown=${aggregate.unknownSampleCount}"
        )
        // These resets come after the log line so the next session counts from zero and starts
        // with an empty buffer and baseline.
        learnedWordCount = 0
        pendingLearning.reset()
    }

    private fun metricLog(message: String) {
        // Any exception from logging is swallowed so that metrics output never interrupts the
        // learning flow.
        runCatching { Log.i(METRICS_TAG, message) }
    }
}
