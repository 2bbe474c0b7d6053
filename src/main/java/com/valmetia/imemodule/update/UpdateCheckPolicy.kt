package com.valmetia.imemodule.update

/**
 * Decides when the manifest is fetched again: a forced check always runs; otherwise a day after
 * the last success, and never within a few minutes of the last attempt, failed or not.
 */
object UpdateCheckPolicy {
    private const val CHECK_INTERVAL_MS = 24 * 60 * 60 * 1000L
    private const val RETRY_INTERVAL_MS = 5 * 60 * 1000L

    fun shouldCheck(now: Long, lastSuccess: Long?, lastAttempt: Long?, force: Boolean): Boolean {
        if (force) return true
        if (lastAttempt != null && now - lastAttempt in 0 until RETRY_INTERVAL_MS) return false
        return lastSuccess == null || now - lastSuccess !in 0 until CHECK_INTERVAL_MS
    }
}
