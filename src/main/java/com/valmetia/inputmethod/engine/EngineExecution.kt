/*
 * Bundles one engine step's result: the new snapshot plus optional text to commit, a pass-through
 * key code, appended candidates, association selection details and a success flag.
 */
package com.valmetia.inputmethod.engine

import com.valmetia.inputmethod.association.AssociationCommitOrigin
import com.valmetia.inputmethod.association.AssociationSelectionResult

data class EngineExecution(
    val snapshot: EngineSnapshot,
    val commitText: String? = null,
    val passThroughKeyCode: Int? = null,
    val appendedCandidates: List<EngineCandidate> = emptyList(),
    val associationSelectionResult: AssociationSelectionResult? = null,
    val commitOrigin: AssociationCommitOrigin? = null,
    val operationSucceeded: Boolean? = null
)
