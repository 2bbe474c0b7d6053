/*
 * Sorts each engine command into a scheduling class: association prediction is speculative,
 * NextPage is cancellable, and setup, schema selection, dictionary clearing and destroy are
 * lifecycle barriers. All other commands are interactive.
 */
package com.valmetia.inputmethod.engine

internal val EngineCommand.commandClass: EngineCommandClass
    get() = when (this) {
        is EngineCommand.PredictAssociation -> EngineCommandClass.SPECULATIVE_LATEST_ONLY
        EngineCommand.NextPage -> EngineCommandClass.CONTEXT_BOUND_CANCELLABLE
        is EngineCommand.Initialize,
        is EngineCommand.SelectSchema,
        is EngineCommand.ClearPersonalDictionary,
        EngineCommand.Destroy ->
            EngineCommandClass.LIFECYCLE_BARRIER
        else -> EngineCommandClass.INTERACTIVE_STATEFUL
    }
