/*
 * Runs an engine command in a task context; isContextCurrent defaults to always true.
 */
package com.valmetia.inputmethod.engine

internal interface EngineBackend {
    fun execute(
        command: EngineCommand,
        context: EngineTaskContext,
        isContextCurrent: () -> Boolean = { true },
    ): EngineExecution
}
