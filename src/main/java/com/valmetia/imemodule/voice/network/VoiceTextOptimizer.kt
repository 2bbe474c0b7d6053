package com.valmetia.imemodule.voice.network

/**
 * Optimizes recognized voice text.
 */
internal fun interface VoiceTextOptimizer {
    /**
     * Suspends until the provider answers, so callers need a coroutine.
     */
    suspend fun optimize(request: VoiceTextOptimizationRequest): String
}
