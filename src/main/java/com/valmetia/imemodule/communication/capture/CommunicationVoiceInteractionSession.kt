package com.valmetia.imemodule.communication.capture

import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.service.voice.VoiceInteractionSession

class CommunicationVoiceInteractionSession(context: Context) : VoiceInteractionSession(context) {
    private var requestId: String? = null

    override fun onCreate() {
        super.onCreate()
        // No session UI is shown, so only the screenshot matters.
        setUiEnabled(false)
        setKeepAwake(false)
    }

    override fun onPrepareShow(args: Bundle?, showFlags: Int) {
        // Stored so onHandleScreenshot can tag its screenshot. A session shown without the extra
        // reports a null id, which the runtime drops.
        requestId = CommunicationCaptureRuntime.requestIdFromArgs(args)
        super.onPrepareShow(args, showFlags)
    }

    override fun onHandleScreenshot(screenshot: Bitmap?) {
        CommunicationCaptureRuntime.onScreenshot(requestId, screenshot)
        // The session ends after a single screenshot.
        finish()
    }
}
