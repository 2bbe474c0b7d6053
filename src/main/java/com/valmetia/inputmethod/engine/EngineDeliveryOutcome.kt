/*
 * Records how delivering an engine result ended, from applied to failed.
 */
package com.valmetia.inputmethod.engine

enum class EngineDeliveryOutcome {
    APPLIED,
    STALE,
    CANCELLED_BEFORE_START,
    FAILED,
}
