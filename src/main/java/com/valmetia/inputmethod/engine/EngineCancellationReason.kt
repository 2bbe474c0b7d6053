/*
 * Lists the reasons an engine task can be cancelled.
 */
package com.valmetia.inputmethod.engine

enum class EngineCancellationReason {
    REPLACED,
    USER_STATE_CHANGED,
    INTERNAL_STATE_SETTLING,
    GENERATION_CHANGED,
}
