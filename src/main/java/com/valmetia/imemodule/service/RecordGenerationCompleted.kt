package com.valmetia.imemodule.service

import android.os.SystemClock
import com.valmetia.imemodule.assistant.CommunicationAssistantResponse

internal fun ImeService.recordGenerationCompleted(
    requestId: String,
    query: String,
    response: CommunicationAssistantResponse,
    generationStartedAtMs: Long
) {
    // The elapsed time here is the time the response reports for itself.
    assistantEventLogger.record(
        eventName = "generation_completed",
        requestId = requestId,
        workflowRunId = response.workflowRunId,
        difyTaskId = response.taskId,
        triggerResult = "success",
        inputText = query,
        generatedText = response.answer,
        elapsedMs = response.elapsedMs
    )
    // This is measured from the start of generation, so it also covers parsing and the logging
    // after the response arrived.
    assistantEventLogger.record(
        eventName = "suggestions_presented",
        requestId = requestId,
        workflowRunId = response.workflowRunId,
        difyTaskId = response.taskId,
        triggerResult = "success",
        inputText = query,
        generatedText = response.answer,
        elapsedMs = SystemClock.elapsedRealtime() - generationStartedAtMs
    )
}
