/*
 * Shows the toolbar only when nothing is listed or composed; while a snapshot is pending, it keeps
 * the caller's current toolbar visibility.
 */
package com.valmetia.imemodule.view

object CandidateSurfacePolicy {
    fun showToolbar(
        snapshot: CandidateUiSnapshot,
        toolbarVisible: Boolean = false
    ): Boolean =
        if (snapshot.candidates.isNotEmpty() || snapshot.composition.isNotEmpty()) {
            false
        } else if (snapshot.isPending) {
            toolbarVisible
        } else {
            true
        }
}
