/*
 * Pairs one snapshot to draw with the event ids it covers.
 */
package com.valmetia.imemodule.view

data class CandidateRenderBatch(
    val snapshot: CandidateUiSnapshot,
    val eventIds: List<Long>
)
