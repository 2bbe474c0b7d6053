/*
 * Enumerates the stages of voice input, which run from hidden through recording to optimizing.
 */
package com.valmetia.imemodule.voice.model

internal enum class VoiceInputState {
    HIDDEN,
    READY,
    CONNECTING,
    RECORDING,
    STOPPING,
    OPTIMIZING,
}
