/*
 * Bundles one generation request: conversation, profile summary, store and brand knowledge, sales
 * style, optional instruction and identifiers.
 */
package com.valmetia.imemodule.assistant

data class ImeAssistantGenerateRequest(
    val conversation: List<ConversationMessage>,
    val customerProfileSummary: String,
    val storeKnowledge: List<String>,
    val brandKnowledge: List<String>,
    val salesStyle: String,
    val instruction: String?,
    val requestId: String,
    val privacyState: String
)
