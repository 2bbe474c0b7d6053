package com.valmetia.imemodule.communication.capture

import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Looper

object CommunicationCaptureRuntime {
    private const val EXTRA_REQUEST_ID = "communication_request_id"
    private const val SCREENSHOT_TIMEOUT_MS = 8_000L

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Single listener: a later registration replaces the earlier one.
     */
    @Volatile private var listener: CommunicationCaptureListener? = null
    @Volatile private var activeService: CommunicationVoiceInteractionService? = null
    @Volatile private var pendingRequest: CommunicationCaptureRequest? = null
    @Volatile private var inFlightRequestId: String? = null

    fun registerListener(listener: CommunicationCaptureListener) {
        this.listener = listener
    }

    fun unregisterListener(listener: CommunicationCaptureListener) {
        // Identity check, so a stale unregister cannot drop a newer listener.
        if (this.listener === listener) this.listener = null
    }

    fun requestCapture(request: CommunicationCaptureRequest) {
        // A new request replaces any earlier pending one.
        pendingRequest = request
        // Each request gets its own timer. It reports a timeout only if the same request is still
        // pending after 8 s, so replaced or finished requests stay silent.
        mainHandler.postDelayed({
            if (pendingRequest?.requestId == request.requestId) {
                clearRequest(request.requestId)
                listener?.onCommunicationCaptureError(request, CommunicationCaptureError.SCREENSHOT_TIMEOUT)
            }
        }, SCREENSHOT_TIMEOUT_MS)
        tryStartPendingCapture()
    }

    fun cancelCapture(requestId: String?) {
        clearRequest(requestId)
    }

    fun hasPendingRequest(): Boolean = pendingRequest != null

    fun isServiceReady(): Boolean = activeService != null

    internal fun onServiceReady(service: CommunicationVoiceInteractionService) {
        activeService = service
        tryStartPendingCapture()
    }

    internal fun onServiceShutdown(service: CommunicationVoiceInteractionService) {
        // Identity check, so shutdown of an old service keeps a newer one registered.
        if (activeService === service) activeService = null
    }

    internal fun onShowSessionFailed() {
        val request = pendingRequest
        // With no pending request this clears everything and reports a null request.
        clearRequest(request?.requestId)
        listener?.onCommunicationCaptureError(request, CommunicationCaptureError.SESSION_FAILED)
    }

    internal fun onScreenshot(requestId: String?, screenshot: Bitmap?) {
        val request = pendingRequest
        // Screenshots for an unknown or replaced request are recycled and not delivered.
        if (request == null || request.requestId != requestId) {
            screenshot?.recycle()
            return
        }
        clearRequest(request.requestId)
        if (screenshot == null) {
            listener?.onCommunicationCaptureError(request, CommunicationCaptureError.SCREENSHOT_UNAVAILABLE)
        } else {
            listener?.onCommunicationScreenshot(request, screenshot)
                ?: screenshot.recycle()
        }
    }

    private fun tryStartPendingCapture() {
        val request = pendingRequest ?: return
        val service = activeService
        if (service == null) {
            // The request stays pending, so a later onServiceReady can still start it before the
            // timeout.
            listener?.onCommunicationCaptureError(request, CommunicationCaptureError.ASSISTANT_NOT_READY)
            return
        }
        // Only one session at a time. A second request waits until the in-flight id is cleared.
        if (inFlightRequestId != null) return
        inFlightRequestId = request.requestId
        service.showSession(Bundle().apply { putString(EXTRA_REQUEST_ID, request.requestId) }, 3)
    }

    /**
     * A null id clears both the pending and the in-flight request. A non-null id clears only the
     * ones with that id.
     */
    private fun clearRequest(requestId: String?) {
        if (requestId != null && pendingRequest?.requestId == requestId) {
            pendingRequest = null
        } else if (requestId == null) {
            pendingRequest = null
        }
        if (requestId == null || inFlightRequestId == requestId) {
            inFlightRequestId = null
        }
    }

    internal fun requestIdFromArgs(args: Bundle?): String? = args?.getString(EXTRA_REQUEST_ID)
}
