/*
 * Enumerates the kinds of failure that a voice input session can end in.
 */
package com.valmetia.imemodule.voice.model

internal enum class VoiceInputError {
    ENDPOINT_NOT_CONFIGURED,
    MICROPHONE_UNAVAILABLE,
    NETWORK_ERROR,
    ASR_SERVICE_ERROR,
    NO_SPEECH,
}
