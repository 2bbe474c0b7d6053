package com.valmetia.imemodule.candidate

object CandidateViewportPolicy {
    /**
     * REPLACE resets to the top because old positions point into the old list. APPEND keeps the
     * anchor, clamped so it is never negative.
     */
    fun positionAfterDataUpdate(
        currentAnchor: Int,
        updateMode: CandidateDataUpdateMode,
    ): Int = when (updateMode) {
        CandidateDataUpdateMode.REPLACE -> 0
        CandidateDataUpdateMode.APPEND -> currentAnchor.coerceAtLeast(0)
    }

    fun captureIdleViewport(
        firstVisiblePosition: Int,
        lastVisiblePosition: Int,
        itemCount: Int,
        canRequestNextPage: Boolean,
    ): CandidateIdleViewport {
        // An empty list gives anchor 0 and never asks for another page.
        if (itemCount <= 0) {
            return CandidateIdleViewport(anchorPosition = 0, shouldRequestNextPage = false)
        }
        // Clamped into 0..itemCount-1. A next page is asked for only when the caller allows it and
        // the last item is visible. For example, 20 items with position 19 visible.
        val anchor = firstVisiblePosition.coerceIn(0, itemCount - 1)
        return CandidateIdleViewport(
            anchorPosition = anchor,
            shouldRequestNextPage = canRequestNextPage && lastVisiblePosition >= itemCount - 1,
        )
    }
}
