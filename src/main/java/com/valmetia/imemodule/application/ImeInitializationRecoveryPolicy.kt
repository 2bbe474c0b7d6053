package com.valmetia.imemodule.application

/**
 * Decides whether a failed IME initialization may be retried automatically.
 *
 * Only one recovery may be in flight at a time, and a new attempt is refused
 * until the cooldown since the last failure has elapsed.
 */
internal class ImeInitializationRecoveryPolicy(
    private val retryCooldownMs: Long = DEFAULT_RETRY_COOLDOWN_MS,
) {
    private var lastFailureAtMs: Long? = null
    private var recoveryInFlight: Boolean = false

    @Synchronized
    fun tryStart(
        state: Launcher.ImeInitializationState,
        nowMs: Long,
    ): Boolean {
        if (state != Launcher.ImeInitializationState.FAILED || recoveryInFlight) return false
        val failedAt = lastFailureAtMs
        // A null failure time lets the first retry start at once. Otherwise, with the 5 000 ms
        // default and a failure at 1 000, attempts are refused until 6 000.
        if (failedAt != null && nowMs - failedAt < retryCooldownMs) return false
        recoveryInFlight = true
        return true
    }

    @Synchronized
    fun finish(
        success: Boolean,
        nowMs: Long,
    ) {
        recoveryInFlight = false
        // Success clears the history so a later failure may retry immediately, while a failed
        // attempt restarts the cooldown.
        lastFailureAtMs = if (success) null else nowMs
    }

    /**
     * Ends the current attempt and restarts the cooldown from [nowMs], so another
     * attempt may start once the cooldown has elapsed.
     */
    @Synchronized
    fun deferRetry(nowMs: Long) {
        recoveryInFlight = false
        lastFailureAtMs = nowMs
    }

    /**
     * Clears the in-flight flag and the failure history.
     */
    @Synchronized
    fun reset() {
        recoveryInFlight = false
        lastFailureAtMs = null
    }

    companion object {
        const val DEFAULT_RETRY_COOLDOWN_MS = 5_000L
    }
}
