/*
 * Holds one suggestion's text together with its style hint string.
 */
package com.valmetia.imemodule.assistant

data class AssistantSuggestion(val text: String, val styleHint: String)
