/*
 * Runs one assistant generation: it awaits the text chat response, parses the answer into
 * suggestions, records completion events, then shows the suggestions and may store a returned
 * profile. The generation argument is compared with assistantGenerationToken several times so that
 * a newer request supersedes this one. Right after the response, a mismatch throws. Later checks
 * only skip the UI and profile steps.
 */
package com.valmetia.imemodule.service

import android.os.SystemClock
import com.valmetia.imemodule.assistant.AssistantAnswerParser
import com.valmetia.imemodule.assistant.AssistantRequestFields
import com.valmetia.imemodule.communication.ui.RecognitionPanelModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref

internal suspend fun ImeService.runAssistantRequest(
    scope: CoroutineScope,
    requestId: String,
    difyStartedAtMs: Long,
    generation: Long,
    answer: Ref.ObjectRef<String>,
    includePreviousSuggestions: Boolean,
    initialRequest: AssistantRequestFields,
    generationStartedAtMs: Long,
    textChatInputs: kotlinx.serialization.json.JsonObject,
    requestFields: AssistantRequestFields,
    query: String,
    model: RecognitionPanelModel
) {
    // async followed at once by await runs requestTextChat as a child of scope and suspends until
    // it finishes; a failure there is rethrown by await.
    val response = scope.async { requestTextChat(requestId, difyStartedAtMs, textChatInputs, requestFields, generation) }.await()
    logCommunicationTiming(
        stage = "text_chat_response_received",
        traceId = requestId,
        result = "success",
        elapsedMs = SystemClock.elapsedRealtime() - difyStartedAtMs,
        workflowRunId = response.workflowRunId,
        difyTaskId = response.taskId
    )
    // A changed token means a newer request started while this one waited, so the run ends before
    // it writes any shared state.
    if (generation != assistantGenerationToken) throw java.util.concurrent.CancellationException("Assistant task stopped")
    // A null or empty conversation id leaves the previous assistantConversationId in place.
    response.conversationId?.takeIf { it.isNotEmpty() }?.let { assistantConversationId = it }
    // This is set before parsing, so the caller's reference holds the raw answer even when parsing
    // throws.
    answer.element = response.answer
    logCommunicationTiming(
        stage = "dify_request_completed",
        traceId = requestId,
        result = "success",
        elapsedMs = SystemClock.elapsedRealtime() - difyStartedAtMs,
        workflowRunId = response.workflowRunId,
        difyTaskId = response.taskId
    )

    val parseStartedAtMs = SystemClock.elapsedRealtime()
    // A parse failure is logged with its message, or the exception class name if the message is
    // null. getOrThrow then rethrows it, so nothing is shown or saved.
    val suggestions = runCatching { AssistantAnswerParser.parse(response.answer) }
        .onFailure { error ->
            logCommunicationTiming(
                stage = "assistant_answer_parse_failed",
                traceId = requestId,
                result = "failed",
                detail = error.message ?: error.javaClass.simpleName,
                elapsedMs = SystemClock.elapsedRealtime() - parseStartedAtMs,
                workflowRunId = response.workflowRunId,
                difyTaskId = response.taskId
            )
        }
        .getOrThrow()
    logCommunicationTiming(
        stage = "assistant_answer_parsed",
        traceId = requestId,
        result = "success",
        elapsedMs = SystemClock.elapsedRealtime() - parseStartedAtMs,
        workflowRunId = response.workflowRunId,
        difyTaskId = response.taskId
    )
    withContext(Dispatchers.IO) {
        recordGenerationCompleted(
            requestId = requestId,
            query = query,
            response = response,
            generationStartedAtMs = generationStartedAtMs
        )
    }
    // The token is checked again because it can change during the IO switch; a stale run skips the
    // panel here.
    if (generation == assistantGenerationToken) {
        // Only a request without previous suggestions replaces assistantBaseRequest, so follow-up
        // requests keep their original base.
        if (!includePreviousSuggestions) assistantBaseRequest = initialRequest
        assistantLastSuggestions = suggestions
        logCommunicationTiming(
            stage = "assistant_panel_render_requested",
            traceId = requestId,
            result = "started",
            elapsedMs = SystemClock.elapsedRealtime() - generationStartedAtMs,
            workflowRunId = response.workflowRunId,
            difyTaskId = response.taskId
        )
        mInputView.showAssistantWorkflowSuggestions(suggestions)
        logCommunicationTiming(
            stage = "assistant_panel_presented",
            traceId = requestId,
            result = "success",
            elapsedMs = SystemClock.elapsedRealtime() - generationStartedAtMs,
            workflowRunId = response.workflowRunId,
            difyTaskId = response.taskId
        )
    }

    // A null or blank profile ends the run after the suggestions step.
    val profile = response.profile?.trim().orEmpty()
    if (profile.isEmpty()) return
    logCommunicationTiming(
        stage = "profile_output_received",
        traceId = requestId,
        result = "success",
        elapsedMs = SystemClock.elapsedRealtime() - difyStartedAtMs,
        workflowRunId = response.workflowRunId,
        difyTaskId = response.taskId
    )
    // The profile is saved only for a current request without previous suggestions and with a
    // non-blank user id.
    if (generation == assistantGenerationToken && !includePreviousSuggestions && model.userId.isNotBlank()) {
        withContext(Dispatchers.IO) {
            saveCustomerProfile(model, profile)
        }
    }
}
