package com.valmetia.imemodule.communication.capture

import java.util.UUID

/**
 * The default requestId is a fresh UUID. The runtime matches screenshots to requests only by this
 * id.
 */
data class CommunicationCaptureRequest(
    val requestId: String = UUID.randomUUID().toString(),
    val sourcePackage: String,
    val screenWidth: Int,
    val screenHeight: Int,
    val contentTopOnScreen: Int,
    val imeTopOnScreen: Int,
    val rotation: Int,
    val startedAtElapsedRealtimeMs: Long,
)
