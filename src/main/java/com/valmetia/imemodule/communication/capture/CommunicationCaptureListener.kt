package com.valmetia.imemodule.communication.capture

import android.graphics.Bitmap

interface CommunicationCaptureListener {
    /**
     * The listener owns the bitmap it is given. The runtime recycles a screenshot only when no
     * listener is registered.
     */
    fun onCommunicationScreenshot(request: CommunicationCaptureRequest, screenshot: Bitmap)

    /**
     * The request is null when a session fails with nothing pending.
     */
    fun onCommunicationCaptureError(
        request: CommunicationCaptureRequest?,
        error: CommunicationCaptureError,
    )
}
