/*
 * Tracks the one outstanding association request and the last context whose results were shown. A
 * signature can be requested only if it is neither pending nor already displayed. Delivery settles
 * the pending request, either recording the display or deciding on a single retry. User state
 * changes drop only the pending request; an editor reset also forgets the displayed context.
 */
package com.valmetia.inputmethod.association

import com.valmetia.inputmethod.engine.EngineCancellationReason
import com.valmetia.inputmethod.engine.EngineDeliveryOutcome

/** 保证同一输入上下文只有一个未完成请求。 */
class AssociationRequestLifecycle {
    /**
     * inputEpoch and retryCount let onDelivery confirm that a retry still matches the same input
     * round and has not yet happened.
     */
    data class PendingRequest(
        val contextSignature: String,
        val inputEpoch: Long,
        val retryCount: Int,
    )

    /**
     * Both false means the caller does nothing further.
     */
    data class Resolution(
        val shouldRetry: Boolean = false,
        val markedDisplayed: Boolean = false,
    )

    var pendingRequest: PendingRequest? = null
        private set
    var lastDisplayedContextSignature: String? = null
        private set

    /**
     * After context "abc" is displayed, canRequest("abc") stays false until clearDisplayed or
     * resetForEditor.
     */
    fun canRequest(contextSignature: String): Boolean =
        pendingRequest?.contextSignature != contextSignature &&
            lastDisplayedContextSignature != contextSignature

    /**
     * Replaces any pending request without consulting canRequest; onDelivery allows a retry only
     * when retryCount is 0.
     */
    fun markRequested(contextSignature: String, inputEpoch: Long, retryCount: Int = 0) {
        pendingRequest = PendingRequest(contextSignature, inputEpoch, retryCount)
    }

    fun onUserStateChanged() {
        pendingRequest = null
    }

    fun clearDisplayed() {
        lastDisplayedContextSignature = null
    }

    fun resetForEditor() {
        pendingRequest = null
        lastDisplayedContextSignature = null
    }

    fun onDelivery(
        contextSignature: String,
        outcome: EngineDeliveryOutcome,
        cancellationReason: EngineCancellationReason?,
        hasDisplayedItems: Boolean,
        currentContextSignature: String?,
        currentInputEpoch: Long,
        isEngineStable: Boolean,
    ): Resolution {
        // Deliveries with no pending request, or for another signature, change nothing.
        val pending = pendingRequest ?: return Resolution()
        if (pending.contextSignature != contextSignature) return Resolution()
        // Cleared before deciding, so a retry needs a new markRequested call.
        pendingRequest = null

        // An applied but empty result is not recorded, so the same context can be requested again.
        if (outcome == EngineDeliveryOutcome.APPLIED && hasDisplayedItems) {
            lastDisplayedContextSignature = contextSignature
            return Resolution(markedDisplayed = true)
        }

        // 仅在启动前因内部状态稳定中被取消、且上下文与输入轮次未变时重试一次
        val shouldRetry = outcome == EngineDeliveryOutcome.CANCELLED_BEFORE_START &&
            cancellationReason == EngineCancellationReason.INTERNAL_STATE_SETTLING &&
            pending.retryCount == 0 &&
            currentContextSignature == contextSignature &&
            currentInputEpoch == pending.inputEpoch &&
            isEngineStable
        // Every other outcome yields no retry and no display mark.
        return Resolution(shouldRetry = shouldRetry)
    }
}
