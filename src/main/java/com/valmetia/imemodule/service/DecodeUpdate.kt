package com.valmetia.imemodule.service

import com.valmetia.inputmethod.association.AssociationCommitOrigin
import com.valmetia.inputmethod.association.AssociationSelectionResult
import com.valmetia.inputmethod.engine.EngineCancellationReason
import com.valmetia.inputmethod.engine.EngineDeliveryOutcome

/**
 * Wrapper for decoded UI updates.
 */
internal data class DecodeUpdate(
    val appliedSnapshot: Boolean,
    val deliveryOutcome: EngineDeliveryOutcome = EngineDeliveryOutcome.APPLIED,
    val commitText: String? = null,
    val passThroughKeyCode: Int? = null,
    val appendedCandidateCount: Int = 0,
    val associationSelectionResult: AssociationSelectionResult? = null,
    val commitOrigin: AssociationCommitOrigin? = null,
    val cancellationReason: EngineCancellationReason? = null
)
