/*
 * Sorts engine commands into classes, from interactive stateful commands to lifecycle barriers.
 */
package com.valmetia.inputmethod.engine

internal enum class EngineCommandClass {
    INTERACTIVE_STATEFUL,
    CONTEXT_BOUND_CANCELLABLE,
    SPECULATIVE_LATEST_ONLY,
    LIFECYCLE_BARRIER,
}
