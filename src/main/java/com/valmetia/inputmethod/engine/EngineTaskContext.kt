package com.valmetia.inputmethod.engine

/**
 * Captures the state that was current when a task was posted: its
 * [sequence], [editorGeneration], [stateRevision], [candidateRevision],
 * [requestId] and [workKind].
 */
internal data class EngineTaskContext(
    val sequence: Long,
    val editorGeneration: Long,
    val stateRevision: Long,
    val candidateRevision: Long,
    val requestId: Long,
    val workKind: EngineWorkKind,
)
