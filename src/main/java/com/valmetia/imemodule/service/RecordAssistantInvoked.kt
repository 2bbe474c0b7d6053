/*
 * Logs an assistant_invoked event with status started, the query, and the time elapsed since
 * generationStartedAtMs on the elapsedRealtime clock.
 */
package com.valmetia.imemodule.service

import android.os.SystemClock

internal fun ImeService.recordAssistantInvoked(requestId: String, query: String, generationStartedAtMs: Long) {
    assistantEventLogger.record(
        event = "assistant_invoked",
        requestId = requestId,
        query = query,
        status = "started",
        elapsedMs = SystemClock.elapsedRealtime() - generationStartedAtMs
    )
}
