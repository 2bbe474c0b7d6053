/*
 * Coalesces submitted snapshots so only the newest one per source waits to be drawn, collecting
 * event ids until drain hands both out as one batch and clears them.
 */
package com.valmetia.imemodule.view

class CandidateRenderQueue {
    private var pendingSnapshot: CandidateUiSnapshot? = null
    private val pendingEventIds = linkedSetOf<Long>()
    private var lastDrainedSource: CandidateUiSource? = null
    private var lastDrainedRevision: Long = Long.MIN_VALUE

    fun submit(snapshot: CandidateUiSnapshot, eventId: Long?) {
        // Ignore snapshots older than the newest one already seen for the same source.
        val latestDrainedRevision = lastDrainedRevision.takeIf { lastDrainedSource == snapshot.source }
            ?: Long.MIN_VALUE
        val latestPendingRevision = pendingSnapshot
            ?.takeIf { it.source == snapshot.source }
            ?.revision
            ?: Long.MIN_VALUE
        val latestRevision = maxOf(latestDrainedRevision, latestPendingRevision)
        // Equal revisions pass, so a resubmitted revision replaces the pending one; for example,
        // pending revision 5 rejects 4 but accepts 5, and a rejected snapshot's event id is
        // dropped too.
        if (snapshot.revision < latestRevision) return

        // Switching source drops the ids gathered for the old source, so they are never delivered.
        if (pendingSnapshot?.source != null && pendingSnapshot?.source != snapshot.source) {
            pendingEventIds.clear()
        }
        pendingSnapshot = snapshot
        if (eventId != null) pendingEventIds += eventId
    }

    fun drain(): CandidateRenderBatch? {
        val snapshot = pendingSnapshot ?: return null
        // Remembered so that later submits from this source cannot go below this revision.
        lastDrainedSource = snapshot.source
        lastDrainedRevision = snapshot.revision
        return CandidateRenderBatch(snapshot, pendingEventIds.toList())
            .also { clear() }
    }

    fun clear() {
        pendingSnapshot = null
        pendingEventIds.clear()
    }
}
