/*
 * Carries generated suggestions, an optional profile update and a trace identifier.
 */
package com.valmetia.imemodule.assistant

data class ImeAssistantGenerateResponse(
    val suggestions: List<AssistantSuggestion>,
    val profileUpdate: ProfileUpdate?,
    val traceId: String
)
