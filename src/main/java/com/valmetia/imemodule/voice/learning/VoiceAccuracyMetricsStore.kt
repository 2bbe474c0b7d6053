/*
 * Keeps running voice-accuracy counters and a set of last-event diagnostics in one app-private
 * SharedPreferences file. snapshot loads the nine counters into a VoiceAccuracySnapshot, and
 * record folds an outcome into them through VoiceAccuracySnapshot.record, then writes all nine
 * back. The trace methods each overwrite their own group of last-value keys with a timestamp, so
 * each group shows only the most recent call. recordImeTrackerTrace also keeps a short rolling
 * history of events. Only snapshot, record and clear are synchronized on the instance.
 */
package com.valmetia.imemodule.voice.learning

import android.content.Context
import android.content.SharedPreferences
import java.util.Locale

class VoiceAccuracyMetricsStore(context: Context) {
    /**
     * Opened once per instance through the application context with MODE_PRIVATE, so only this app
     * can read the file.
     */
    private val preferences = context.applicationContext.getSharedPreferences(
        PREFERENCES_NAME,
        Context.MODE_PRIVATE,
    )

    /**
     * Missing keys read as 0, so a new or cleared store yields an all-zero snapshot.
     */
    @Synchronized
    fun snapshot(): VoiceAccuracySnapshot = VoiceAccuracySnapshot(
        evaluatedSampleCount = preferences.getLong(KEY_EVALUATED, 0),
        editedSampleCount = preferences.getLong(KEY_EDITED, 0),
        unknownSampleCount = preferences.getLong(KEY_UNKNOWN, 0),
        uncalculableSampleCount = preferences.getLong(KEY_UNCALCULABLE, 0),
        substitutionCount = preferences.getLong(KEY_SUBSTITUTIONS, 0),
        deletionCount = preferences.getLong(KEY_DELETIONS, 0),
        insertionCount = preferences.getLong(KEY_INSERTIONS, 0),
        referenceTokenCount = preferences.getLong(KEY_REFERENCE_TOKENS, 0),
        autoLearnedWordCount = preferences.getLong(KEY_LEARNED_WORDS, 0),
    )

    /**
     * Synchronized together with snapshot and clear, so this read, update and write is not
     * interleaved with those calls on the same instance.
     */
    @Synchronized
    fun record(outcome: VoiceEvaluationOutcome, learnedWordCount: Int) {
        // The counting rules live in VoiceAccuracySnapshot.record; this method only loads the
        // current values and stores the result.
        val snapshot = snapshot().record(outcome, learnedWordCount)
        // All nine counters go through one editor, so they are applied as a single batch; apply
        // updates memory at once and writes to disk later.
        preferences.edit()
            .putLong(KEY_EVALUATED, snapshot.evaluatedSampleCount)
            .putLong(KEY_EDITED, snapshot.editedSampleCount)
            .putLong(KEY_UNKNOWN, snapshot.unknownSampleCount)
            .putLong(KEY_UNCALCULABLE, snapshot.uncalculableSampleCount)
            .putLong(KEY_SUBSTITUTIONS, snapshot.substitutionCount)
            .putLong(KEY_DELETIONS, snapshot.deletionCount)
            .putLong(KEY_INSERTIONS, snapshot.insertionCount)
            .putLong(KEY_REFERENCE_TOKENS, snapshot.referenceTokenCount)
            .putLong(KEY_LEARNED_WORDS, snapshot.autoLearnedWordCount)
            .apply()
    }

    /**
     * Overwrites the previous session's values rather than adding to them; nothing here reads them
     * back.
     */
    fun recordSessionStart(
        hypothesisLength: Int,
        hasLeftContext: Boolean,
        hasRightContext: Boolean,
        hasFullFieldSnapshot: Boolean,
    ) {
        preferences.edit()
            .putLong(KEY_LAST_SESSION_STARTED_AT, System.currentTimeMillis())
            .putInt(KEY_LAST_HYPOTHESIS_LENGTH, hypothesisLength)
            .putBoolean(KEY_LAST_HAS_LEFT_CONTEXT, hasLeftContext)
            .putBoolean(KEY_LAST_HAS_RIGHT_CONTEXT, hasRightContext)
            .putBoolean(KEY_LAST_HAS_FULL_FIELD_SNAPSHOT, hasFullFieldSnapshot)
            .apply()
    }

    /**
     * Stores only the latest observation; earlier values for these keys are replaced.
     */
    fun recordObservationTrace(
        decision: VoiceObservationDecision,
        changed: Boolean,
        candidateCount: Int,
        source: String,
    ) {
        preferences.edit()
            .putLong(KEY_LAST_OBSERVATION_AT, System.currentTimeMillis())
            .putString(KEY_LAST_OBSERVATION_DECISION, decision.name.lowercase(Locale.ROOT))
            .putBoolean(KEY_LAST_OBSERVATION_CHANGED, changed)
            .putInt(KEY_LAST_CANDIDATE_COUNT, candidateCount)
            .putString(KEY_LAST_OBSERVATION_SOURCE, source)
            .apply()
    }

    internal fun recordImeTrackerTrace(
        action: String,
        captured: Boolean,
        state: VoiceImeEditTracker.DiagnosticState?,
    ) {
        // Each event is the action plus ":1" when captured or ":0" otherwise, e.g. "commit:1".
        val event = "$action:${if (captured) 1 else 0}"
        // Rebuilds the comma-joined history. A missing key reads as "", which splits to one blank
        // item and is filtered out, so the first event has no leading comma. When 12 events are
        // already stored, appending a 13th and taking the last 12 drops the oldest.
        val sequence = preferences.getString(KEY_IME_TRACKER_SEQUENCE, "")
            .orEmpty()
            .split(',')
            .filter { it.isNotBlank() }
            .plus(event)
            .takeLast(MAX_IME_TRACKER_SEQUENCE_EVENTS)
            .joinToString(",")
        // The history and the last action, flag and positions are written in one edit.
        preferences.edit()
            .putLong(KEY_LAST_IME_TRACKER_AT, System.currentTimeMillis())
            .putString(KEY_LAST_IME_TRACKER_ACTION, action)
            .putBoolean(KEY_LAST_IME_TRACKER_CAPTURED, captured)
            .putString(KEY_IME_TRACKER_SEQUENCE, sequence)
            .putInt(KEY_LAST_TRACKER_VOICE_START, state?.voiceStart ?: -1)
            .putInt(KEY_LAST_TRACKER_VOICE_END, state?.voiceEnd ?: -1)
            .putInt(KEY_LAST_TRACKER_SELECTION_START, state?.selectionStart ?: -1)
            .putInt(KEY_LAST_TRACKER_SELECTION_END, state?.selectionEnd ?: -1)
            .apply()
    }

    /**
     * Keeps only the reason and the outcome's status; the counters are updated separately through
     * record.
     */
    fun recordFinalizationTrace(
        reason: String,
        outcome: VoiceEvaluationOutcome,
    ) {
        preferences.edit()
            .putLong(KEY_LAST_FINALIZED_AT, System.currentTimeMillis())
            .putString(KEY_LAST_FINALIZE_REASON, reason)
            .putString(KEY_LAST_FINALIZE_STATUS, outcome.status.name.lowercase(Locale.ROOT))
            .apply()
    }

    /**
     * Removes every key in the file, so it resets both the counters and all trace values.
     */
    @Synchronized
    fun clear() {
        preferences.edit().clear().apply()
    }

    companion object {
        private const val PREFERENCES_NAME = "voice_accuracy_metrics"
        private const val KEY_EVALUATED = "evaluated"
        private const val KEY_EDITED = "edited"
        private const val KEY_UNKNOWN = "unknown"
        private const val KEY_UNCALCULABLE = "uncalculable"
        private const val KEY_SUBSTITUTIONS = "substitutions"
        private const val KEY_DELETIONS = "deletions"
        private const val KEY_INSERTIONS = "insertions"
        private const val KEY_REFERENCE_TOKENS = "reference_tokens"
        private const val KEY_LEARNED_WORDS = "learned_words"
        private const val KEY_LAST_SESSION_STARTED_AT = "internal_last_session_started_at_ms"
        private const val KEY_LAST_HYPOTHESIS_LENGTH = "internal_last_hypothesis_length"
        private const val KEY_LAST_HAS_LEFT_CONTEXT = "internal_last_has_left_context"
        private const val KEY_LAST_HAS_RIGHT_CONTEXT = "internal_last_has_right_context"
        private const val KEY_LAST_HAS_FULL_FIELD_SNAPSHOT = "internal_last_has_full_field_snapshot"
        private const val KEY_LAST_OBSERVATION_AT = "internal_last_observation_at_ms"
        private const val KEY_LAST_OBSERVATION_DECISION = "internal_last_observation_decision"
        private const val KEY_LAST_OBSERVATION_CHANGED = "internal_last_observation_changed"
        private const val KEY_LAST_CANDIDATE_COUNT = "internal_last_candidate_count"
        private const val KEY_LAST_OBSERVATION_SOURCE = "internal_last_observation_source"
        private const val KEY_LAST_IME_TRACKER_AT = "internal_last_ime_tracker_at_ms"
        private const val KEY_LAST_IME_TRACKER_ACTION = "internal_last_ime_tracker_action"
        private const val KEY_LAST_IME_TRACKER_CAPTURED = "internal_last_ime_tracker_captured"
        private const val KEY_IME_TRACKER_SEQUENCE = "internal_ime_tracker_sequence"
        private const val KEY_LAST_TRACKER_VOICE_START = "internal_last_tracker_voice_start"
        private const val KEY_LAST_TRACKER_VOICE_END = "internal_last_tracker_voice_end"
        private const val KEY_LAST_TRACKER_SELECTION_START = "internal_last_tracker_selection_start"
        private const val KEY_LAST_TRACKER_SELECTION_END = "internal_last_tracker_selection_end"
        private const val KEY_LAST_FINALIZED_AT = "internal_last_finalized_at_ms"
        private const val KEY_LAST_FINALIZE_REASON = "internal_last_finalize_reason"
        private const val KEY_LAST_FINALIZE_STATUS = "internal_last_finalize_status"
        /**
         * Maximum number of events kept in the rolling tracker sequence.
         */
        private const val MAX_IME_TRACKER_SEQUENCE_EVENTS = 12
    }
}
