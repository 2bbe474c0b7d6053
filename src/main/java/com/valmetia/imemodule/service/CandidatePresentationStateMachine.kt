package com.valmetia.imemodule.service

/**
 * Owns candidate request ordering and revision allocation. Only the most
 * recently begun request may update the content while it is active.
 */
internal class CandidatePresentationStateMachine<T : Any>(initialContent: T) {
    data class State<T>(
        val revision: Long,
        val content: T,
        val activeRequestId: Long? = null,
    ) {
        val isWaiting get() = activeRequestId != null
    }

    var state = State(revision = 0L, content = initialContent)
        private set

    private var nextRequestId = 0L

    /** Starts a new request, makes it the active one and returns its id. */
    fun begin(): Long {
        // Ids only increase and are never reused, so an id from a superseded request never matches
        // again.
        val requestId = ++nextRequestId
        // Beginning also bumps the revision, so observers see the waiting state as a new revision.
        state = state.copy(
            revision = state.revision + 1,
            activeRequestId = requestId,
        )
        return requestId
    }

    fun isCurrent(requestId: Long) = state.activeRequestId == requestId

    /** Applies an intermediate result but keeps waiting for the current backend operation. */
    fun updateWaiting(requestId: Long, content: T): State<T>? {
        // Results from a superseded request return null and leave the state untouched.
        if (!isCurrent(requestId)) return null
        state = state.copy(
            revision = state.revision + 1,
            content = content,
        )
        return state
    }

    /** Applies the final current-request content and clears its loading indicator. */
    fun complete(requestId: Long, content: T): State<T>? {
        if (!isCurrent(requestId)) return null
        state = state.copy(
            revision = state.revision + 1,
            content = content,
            activeRequestId = null,
        )
        return state
    }

    /** Replaces display content and clears any active request. */
    fun replace(content: T): State<T> {
        // Clearing the active request also drops any later update or completion from it.
        state = state.copy(
            revision = state.revision + 1,
            content = content,
            activeRequestId = null,
        )
        return state
    }
}
