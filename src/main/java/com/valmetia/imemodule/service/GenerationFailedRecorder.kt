/*
 * Records a generation_failed event through the service's assistant event logger, with request id,
 * query, the answer as it stands at call time, error message and elapsed time.
 */
package com.valmetia.imemodule.service

import android.os.SystemClock

import com.valmetia.imemodule.assistant.AssistantEventLogger

import kotlin.jvm.internal.Ref

internal class GenerationFailedRecorder(
    private val service: ImeService,
    private val requestId: String,
    private val query: String,
    private val answer: Ref.ObjectRef<String>,
    private val message: String,
    private val generationStartedAtMs: Long
) {
    operator fun invoke() {
        val logger: AssistantEventLogger = service.assistantEventLogger
        // generationStartedAtMs must come from the elapsedRealtime clock: a start of 10000 and a
        // now of 12500 give elapsedMs 2500.
        logger.record(
            "generation_failed",
            requestId,
            query,
            answer.element,
            "failed",
            message,
            elapsedMs = SystemClock.elapsedRealtime() - generationStartedAtMs
        )
    }
}
