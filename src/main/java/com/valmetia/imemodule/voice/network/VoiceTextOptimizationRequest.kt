package com.valmetia.imemodule.voice.network

/**
 * Request sent to the text optimization provider.
 */
internal data class VoiceTextOptimizationRequest(
    val text: String,
    val queryType: String = "1",
)
