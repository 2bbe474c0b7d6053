/*
 * Logs a start timing, then sends the text chat request and suspends until the final response.
 * Each partial text is passed to the panel while the response streams in.
 */
package com.valmetia.imemodule.service

import android.os.SystemClock
import com.valmetia.imemodule.assistant.AssistantRequestFields
import com.valmetia.imemodule.assistant.CommunicationAssistantResponse
import kotlinx.coroutines.launch

internal suspend fun ImeService.requestTextChat(
    requestId: String,
    difyStartedAtMs: Long,
    textChatInputs: kotlinx.serialization.json.JsonObject,
    requestFields: AssistantRequestFields,
    generation: Long
): CommunicationAssistantResponse {
    logCommunicationTiming(
        stage = "text_chat_request_started",
        traceId = requestId,
        result = "started",
        elapsedMs = SystemClock.elapsedRealtime() - difyStartedAtMs
    )
    // The request id sent joins the request id and the request type.
    return communicationAssistantClient.executeStreaming(
        inputs = textChatInputs,
        requestId = "${requestId}:${requestFields.type}",
        onText = { partial ->
            communicationScope.launch {
                // Each partial is shown on a new coroutine in communicationScope, so onText does
                // not wait for the UI. showStreamingAssistantText drops partials from a generation
                // that is no longer current.
                showStreamingAssistantText(generation, partial)
            }
        }
    )
}
