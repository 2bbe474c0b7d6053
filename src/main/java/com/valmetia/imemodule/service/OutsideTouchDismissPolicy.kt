/*
 * Pure checks for dismissing on an outside touch: one rejects touches in edge gesture zones, the
 * other blocks dismissal during composition or soon after a commit.
 */
package com.valmetia.imemodule.service

object OutsideTouchDismissPolicy {
    const val RECENT_COMMIT_PROTECTION_MS = 900L

    fun canScheduleDismiss(
        touchX: Float,
        windowWidthPx: Int,
        leftSystemGestureInsetPx: Int,
        rightSystemGestureInsetPx: Int,
        fallbackEdgeProtectionPx: Int
    ): Boolean {
        if (windowWidthPx <= 0 || touchX.isNaN() || touchX.isInfinite()) return false
        // Each edge takes the larger of its inset and the clamped fallback: width 1080, insets 0
        // and 40, fallback 24 accept x from 24 up to, not including, 1040.
        val leftProtection = maxOf(leftSystemGestureInsetPx, fallbackEdgeProtectionPx.coerceAtLeast(0))
        val rightProtection = maxOf(rightSystemGestureInsetPx, fallbackEdgeProtectionPx.coerceAtLeast(0))
        return touchX >= leftProtection && touchX < windowWidthPx - rightProtection
    }

    fun shouldDismiss(
        nowMs: Long,
        lastImeCommitAtMs: Long?,
        hasActiveComposition: Boolean
    ): Boolean {
        if (hasActiveComposition) return false
        // A backwards clock gives a negative gap, clamped to 0 so it counts as recent.
        return lastImeCommitAtMs == null || (nowMs - lastImeCommitAtMs).coerceAtLeast(0L) >= RECENT_COMMIT_PROTECTION_MS
    }
}
