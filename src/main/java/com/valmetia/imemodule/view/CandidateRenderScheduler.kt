/*
 * Batches snapshot submissions into at most one Choreographer frame callback, draining the queue
 * on the next frame and passing the snapshot, its event ids and the frame time to render.
 */
package com.valmetia.imemodule.view

import android.view.Choreographer

class CandidateRenderScheduler(
    private val choreographer: Choreographer = Choreographer.getInstance(),
    private val render: (CandidateUiSnapshot, List<Long>, Long) -> Unit
) {
    private val queue = CandidateRenderQueue()
    private var scheduled = false

    /**
     * Clears the scheduled flag first, so a submit made during render posts a new frame.
     */
    private val frameCallback = Choreographer.FrameCallback { frameTimeNanos ->
        scheduled = false
        val batch = queue.drain() ?: return@FrameCallback
        render(batch.snapshot, batch.eventIds, frameTimeNanos)
    }

    fun submit(snapshot: CandidateUiSnapshot, eventId: Long?) {
        queue.submit(snapshot, eventId)
        if (scheduled) return
        scheduled = true
        choreographer.postFrameCallback(frameCallback)
    }

    fun cancel() {
        queue.clear()
        if (scheduled) choreographer.removeFrameCallback(frameCallback)
        scheduled = false
    }
}
