package com.valmetia.imemodule.assistant

/**
 * The parsed reply of the assistant workflow. Blank ids and a blank profile come back as null.
 */
data class CommunicationAssistantResponse(
    val answer: String,
    val profile: String?,
    val conversationId: String?,
    val messageId: String?,
    val workflowRunId: String?,
    val taskId: String?,
    val elapsedMs: Long,
)
