package com.valmetia.imemodule.communication.capture

import android.service.voice.VoiceInteractionService

/** Assistant service that reports its readiness and shutdown to the capture runtime. */
open class CommunicationVoiceInteractionService : VoiceInteractionService() {
    override fun onReady() {
        super.onReady()
        // Registered after super.onReady(), so a pending capture can start immediately.
        CommunicationCaptureRuntime.onServiceReady(this)
    }

    override fun onShutdown() {
        // Deregistered before super.onShutdown().
        CommunicationCaptureRuntime.onServiceShutdown(this)
        super.onShutdown()
    }
}
