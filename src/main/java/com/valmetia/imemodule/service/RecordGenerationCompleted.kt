/*
 * Records two success events for one finished generation; both carry the same request id, workflow
 * run id, task id, query and answer.
 */
package com.valmetia.imemodule.service

import android.os.SystemClock
import com.valmetia.imemodule.assistant.CommunicationAssistantResponse

internal fun ImeService.recordGenerationCompleted(
    requestId: String,
    query: String,
    response: CommunicationAssistantResponse,
    generationStartedAtMs: Long
) {
    // elapsedMs here is the duration reported in the response itself, not a local measurement.
    assistantEventLogger.record(
        event = "generation_completed",
        requestId = requestId,
        workflowRunId = response.workflowRunId,
        taskId = response.taskId,
        status = "success",
        query = query,
        answer = response.answer,
        elapsedMs = response.elapsedMs
    )
    // elapsedMs here runs from generationStartedAtMs to now, so it also covers time spent after
    // the response arrived.
    assistantEventLogger.record(
        event = "suggestions_presented",
        requestId = requestId,
        workflowRunId = response.workflowRunId,
        taskId = response.taskId,
        status = "success",
        query = query,
        answer = response.answer,
        elapsedMs = SystemClock.elapsedRealtime() - generationStartedAtMs
    )
}
