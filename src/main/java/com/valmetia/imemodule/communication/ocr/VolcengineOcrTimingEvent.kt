/*
 * One timing record: event name, request id, optional status and error, elapsed milliseconds and
 * details.
 */
package com.valmetia.imemodule.communication.ocr

data class VolcengineOcrTimingEvent(
    val event: String,
    val requestId: String,
    val status: String? = null,
    val error: String? = null,
    val elapsedMs: Long = 0L,
    val details: Map<String, String> = emptyMap()
)
