/*
 * Writes structured "action=..." log lines that follow association candidates through generation,
 * trigger checks, policy, request outcome, display, click, delete, close and stale blocking. Every
 * public method returns at once unless the build is a debug build, so release builds log nothing.
 * The only shared state is undoTracker: recordClick stores a click time and a later recordDelete
 * consumes it, so a delete counts as a short undo only after a click. Counts are grouped into
 * coarse buckets, and enum names are lowercased with Locale.ROOT so the keys stay the same in
 * every device locale.
 */
package com.valmetia.imemodule.performance

import android.os.SystemClock
import android.util.Log
import com.valmetia.imemodule.BuildConfig
import com.valmetia.inputmethod.association.AssociationCandidate
import com.valmetia.inputmethod.association.AssociationPolicyDecision
import com.valmetia.inputmethod.association.AssociationSnapshot
import com.valmetia.inputmethod.association.AssociationSource
import com.valmetia.inputmethod.association.AssociationTriggerDecision
import com.valmetia.inputmethod.association.PendingAssociationCommit
import com.valmetia.inputmethod.engine.EngineCancellationReason
import com.valmetia.inputmethod.engine.EngineDeliveryOutcome
import java.util.Locale

object AssociationQualityMetrics {
    private const val TAG = "ImeAssociation"
    private const val UNDO_WINDOW_MS = 3_000L
    private val undoTracker = AssociationUndoTracker(UNDO_WINDOW_MS)

    fun recordGenerated(snapshot: AssociationSnapshot, latencyMs: Long) {
        if (!enabled) return
        // Every AssociationSource entry appears, even with a zero count, so each generated line
        // carries the same set of per-source keys.
        val bySource = AssociationSource.entries.joinToString(" ") { source ->
            "${source.name.lowercase(Locale.ROOT)}=${snapshot.items.count { it.source == source }}"
        }
        // Raw and accepted counts go through bucket, so for example 4 and 5 accepted items both
        // log as 4_5.
        Log.i(TAG, "action=generated generation=${snapshot.generation} rawCountBucket=${bucket(snapshot.rawCandidateCount)} acceptedCountBucket=${bucket(snapshot.items.size)} $bySource latencyMs=$latencyMs empty=${snapshot.items.isEmpty()}")
        // Logs one line per quality decision, accepted or rejected; a null nativeIndex is written
        // as -1.
        snapshot.qualityDecisions.forEach { decision ->
            Log.i(TAG, "action=score source=${decision.candidate.source.name.lowercase(Locale.ROOT)} nativeIndex=${decision.candidate.nativeIndex ?: -1} score=${decision.score} accepted=${decision.accepted} rejection=${decision.rejectionReason?.name ?: "none"}")
        }
    }

    fun recordTriggerPending(token: PendingAssociationCommit) {
        if (!enabled) return
        Log.i(TAG, "action=trigger_pending origin=${token.origin.name.lowercase(Locale.ROOT)} codePoints=${token.committedCodePointCount}")
    }

    fun recordTriggerDecision(decision: AssociationTriggerDecision) {
        if (!enabled) return
        when (decision) {
            is AssociationTriggerDecision.Verified ->
                Log.i(TAG, "action=trigger_verified origin=${decision.origin.name.lowercase(Locale.ROOT)}")
            is AssociationTriggerDecision.Rejected ->
                Log.i(TAG, "action=trigger_rejected reason=${decision.reason.name.lowercase(Locale.ROOT)}")
            is AssociationTriggerDecision.Waiting ->
                Log.i(TAG, "action=trigger_waiting origin=${decision.token.origin.name.lowercase(Locale.ROOT)}")
        }
    }

    fun recordPolicyDecision(decision: AssociationPolicyDecision) {
        // Only rejected decisions are logged; if rejectionReason is null, the line shows "null".
        if (!enabled || decision.allowed) return
        Log.i(TAG, "action=policy_rejected reason=${decision.rejectionReason?.name?.lowercase(Locale.ROOT)}")
    }

    internal fun recordRequestFinished(
        outcome: EngineDeliveryOutcome,
        cancellationReason: EngineCancellationReason?,
        isEmpty: Boolean,
        retried: Boolean,
    ) {
        if (!enabled) return
        // The outcome checks come before isEmpty, so an empty result that failed or went stale
        // logs "failed" or "stale", not "empty".
        val action = when {
            outcome == EngineDeliveryOutcome.CANCELLED_BEFORE_START -> "cancel"
            outcome == EngineDeliveryOutcome.STALE -> "stale"
            outcome == EngineDeliveryOutcome.FAILED -> "failed"
            isEmpty -> "empty"
            else -> "request_applied"
        }
        Log.i(TAG, "action=$action outcome=${outcome.name.lowercase(Locale.ROOT)} cancellation=${cancellationReason?.name?.lowercase(Locale.ROOT) ?: "none"} empty=$isEmpty retry=$retried")
    }

    fun recordExposure(generation: Long, candidates: List<AssociationCandidate>) {
        if (!enabled) return
        // The delay value is a fixed literal in the message; it is not measured here.
        Log.i(TAG, "action=display generation=$generation count=${candidates.size} delayMs=200")
    }

    fun recordClick(candidate: AssociationCandidate, displayPosition: Int) {
        if (!enabled) return
        // The click time is stored before logging, using elapsedRealtime so that changes to the
        // wall clock cannot skew the undo window.
        undoTracker.recordClick(SystemClock.elapsedRealtime())
        Log.i(TAG, "action=click generation=${candidate.generation} source=${candidate.source.name.lowercase(Locale.ROOT)} position=$displayPosition")
    }

    fun recordDelete() {
        if (!enabled) return
        // consumeUndo clears the stored click, so only the first delete counts. For a click at
        // 10000 ms and a delete at 12500 ms, the gap is 2500 ms, which is within 3000, so
        // short_undo is logged; a second delete logs nothing.
        if (undoTracker.consumeUndo(SystemClock.elapsedRealtime())) {
            Log.i(TAG, "action=short_undo withinMs=$UNDO_WINDOW_MS")
        }
    }

    fun recordClose(displayedCount: Int) {
        if (!enabled) return
        Log.i(TAG, "action=close displayedCount=$displayedCount")
    }

    fun recordStaleBlocked(candidate: AssociationCandidate) {
        if (!enabled) return
        Log.i(TAG, "action=stale_blocked generation=${candidate.generation} source=${candidate.source.name.lowercase(Locale.ROOT)}")
    }

    /**
     * The getter reads BuildConfig.DEBUG on every call.
     */
    private val enabled: Boolean
        get() = BuildConfig.DEBUG

    /**
     * Negative counts fall into "0", and anything above 5 falls into "6_plus".
     */
    private fun bucket(count: Int): String = when {
        count <= 0 -> "0"
        count == 1 -> "1"
        count == 2 -> "2"
        count == 3 -> "3"
        count <= 5 -> "4_5"
        else -> "6_plus"
    }
}
