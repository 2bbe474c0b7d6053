/*
 * Wraps one shared HandwritingCandidateSessionState and mirrors its snapshot into LiveData for
 * observers. Each change goes through the state first, and the LiveData is set only when the state
 * reports a change. Setting LiveData.value is allowed only on the main thread, so these calls
 * belong there.
 */
package com.valmetia.inputmethod.handwriting

import androidx.lifecycle.MutableLiveData
import com.valmetia.inputmethod.core.CandidateListItem

object HandwritingCandidateSession {
    private val state = HandwritingCandidateSessionState()
    /**
     * Declared after state, so this initial read sees the default snapshot rather than an
     * uninitialized field.
     */
    val snapshotLiveData = MutableLiveData(snapshot)
    val snapshot: HandwritingCandidateSnapshot
        get() = state.snapshot

    fun begin(generation: Long): Boolean = state.begin(generation).also(::publishIfChanged)

    fun publish(generation: Long, words: Array<CandidateListItem>) =
        publishIfChanged(state.publish(generation, words))

    fun consume(candidate: HandwritingCandidate): String? =
        state.consume(candidate)?.also { snapshotLiveData.value = snapshot }

    /**
     * By default this closes the current generation without moving it forward.
     */
    fun cancel(minimumGeneration: Long = snapshot.generation) =
        publishIfChanged(state.cancel(minimumGeneration))

    private fun publishIfChanged(changed: Boolean) {
        if (changed) {
            snapshotLiveData.value = snapshot
        }
    }
}
