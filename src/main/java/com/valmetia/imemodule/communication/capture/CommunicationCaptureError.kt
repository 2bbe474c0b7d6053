package com.valmetia.imemodule.communication.capture

/**
 * Reasons passed to onCommunicationCaptureError.
 */
enum class CommunicationCaptureError {
    ASSISTANT_NOT_READY,
    SCREENSHOT_UNAVAILABLE,
    SCREENSHOT_TIMEOUT,
    INVALID_CROP,
    SESSION_FAILED,
}
