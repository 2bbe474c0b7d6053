/*
 * Immutable value record for one timed assistant event, with a request id, an optional status and
 * error, elapsed milliseconds and string details.
 */
package com.valmetia.imemodule.assistant

data class CommunicationAssistantTimingEvent(
    val event: String,
    val requestId: String,
    val status: String? = null,
    val error: String? = null,
    val elapsedMs: Long,
    val details: Map<String, String> = emptyMap(),
)
