package com.valmetia.inputmethod.engine

/**
 * Result of an engine execution. [applySnapshot] tells whether its snapshot
 * should be applied.
 */
internal data class EngineDelivery(
    val execution: EngineExecution,
    val applySnapshot: Boolean,
    val outcome: EngineDeliveryOutcome = EngineDeliveryOutcome.APPLIED,
    val cancellationReason: EngineCancellationReason? = null,
)
