package com.valmetia.imemodule.service

import android.os.SystemClock
import com.valmetia.imemodule.R
import com.valmetia.imemodule.assistant.AssistantPromptBuilder
import com.valmetia.imemodule.assistant.AssistantRequestFields
import com.valmetia.imemodule.assistant.CommunicationAssistantClient
import com.valmetia.imemodule.expert.ExpertSelectionStore
import com.valmetia.imemodule.metrics.UsageMetrics
import com.valmetia.imemodule.network.NetworkFeaturePolicy
import com.valmetia.imemodule.prefs.AppPrefs
import com.valmetia.imemodule.ui.main.CustomerAnalysisStore
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** False in standalone mode: the assistant then makes no request. */
internal fun ImeService.isAssistantNetworkAllowed(): Boolean =
    NetworkFeaturePolicy.isNetworkAllowed(AppPrefs.getInstance().standalone.enabled.getValue())

/**
 * Asks the language-model service for replies to the editor's text (or to the chat read from the screen), written by the expert chosen in
 * ExpertSelectionStore; with [instruction], refines the suggestions on screen instead. The answer
 * streams into the assistant panel and ends in the suggestions; a failure shows the client's message.
 */
internal fun ImeService.startAssistantGeneration(instruction: String? = null) {
    if (!isAssistantNetworkAllowed()) {
        mInputView.showAssistantError(getString(R.string.standalone_network_disabled))
        return
    }
    val base = assistantBaseRequest
    val refining = instruction != null && base != null && assistantLastSuggestions.isNotEmpty()
    val model = assistantRecognitionModel
    val initialRequest = if (refining) base!! else {
        val expert = ExpertSelectionStore(this).activeExpert()
        if (expert == null) {
            mInputView.showAssistantError("请先选择沟通助手")
            return
        }
        AssistantRequestFields(
            type = CommunicationAssistantClient.WORKFLOW_TYPE_TEXT_CHAT,
            expertId = expert.id,
            query = if (model.currentMessages.isNotEmpty()) model.currentMessages.joinToString("\n") else assistantEditorText(),
            profile = if (model.hasContent) CustomerAnalysisStore(this).read(model.userId, model.peerName).orEmpty() else "",
            instruction = "",
            expertSource = expert.source,
            customPersona = expert.personaPrompt,
            screenshotUploadFileId = model.screenshotUploadFileId,
            capturedAtMillis = model.capturedAtMillis
        )
    }
    val requestFields = if (refining) {
        val previousAnswer = assistantLastSuggestions.joinToString("\n") { it.text }
        initialRequest.copy(
            query = AssistantPromptBuilder.appendRefinement(initialRequest.query, instruction!!, previousAnswer),
            instruction = instruction.trim()
        )
    } else {
        initialRequest
    }
    val generation = ++assistantGenerationToken
    val requestId = UUID.randomUUID().toString()
    val generationStartedAtMs = SystemClock.elapsedRealtime()
    val answer = Ref.ObjectRef<String>().apply { element = "" }
    UsageMetrics.assistantCalled()
    mInputView.showAssistantGenerating()
    communicationScope.launch {
        withContext(Dispatchers.IO) { recordAssistantInvoked(requestId, requestFields.query, generationStartedAtMs) }
        try {
            // runAssistantRequest runs the call as a child of the scope it is given: a scope of its
            // own rethrows the call's failure here instead of failing this coroutine unhandled.
            coroutineScope {
                runAssistantRequest(
                    scope = this,
                    requestId = requestId,
                    difyStartedAtMs = SystemClock.elapsedRealtime(),
                    generation = generation,
                    answer = answer,
                    includePreviousSuggestions = refining,
                    initialRequest = initialRequest,
                    generationStartedAtMs = generationStartedAtMs,
                    textChatInputs = requestFields.toInputs(),
                    requestFields = requestFields,
                    query = requestFields.query,
                    model = model
                )
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            val message = error.message ?: error.javaClass.simpleName
            withContext(Dispatchers.IO) {
                GenerationFailedRecorder(this@startAssistantGeneration, requestId, requestFields.query, answer, message, generationStartedAtMs)()
            }
            if (generation == assistantGenerationToken) mInputView.showAssistantError(message)
        }
    }
}

/** The editor's text around the cursor, as much as one workflow query holds. */
internal fun ImeService.assistantEditorText(): String {
    val ic = currentInputConnection ?: return ""
    val limit = CommunicationAssistantClient.MAX_WORKFLOW_QUERY_LENGTH
    return (ic.getTextBeforeCursor(limit, 0)?.toString().orEmpty() + ic.getTextAfterCursor(limit, 0)?.toString().orEmpty())
        .trim()
        .take(limit)
}
