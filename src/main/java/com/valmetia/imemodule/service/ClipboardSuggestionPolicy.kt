package com.valmetia.imemodule.service

object ClipboardSuggestionPolicy {
    /**
     * A forced call always counts as new. Otherwise any change of text or timestamp does.
     */
    fun isNewCopy(
        force: Boolean,
        text: String,
        previousText: String?,
        timestamp: Long,
        previousTimestamp: Long,
    ): Boolean = force || text != previousText || timestamp != previousTimestamp

    // Tolerates a copy time up to one second in the future.
    fun isPending(copiedAt: Long, now: Long, timeoutMillis: Long): Boolean =
        copiedAt > 0 && now - copiedAt in -1000L..timeoutMillis
}
