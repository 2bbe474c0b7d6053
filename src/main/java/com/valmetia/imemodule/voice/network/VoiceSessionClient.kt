/*
 * Defines a streaming speech session: connect with a listener, send audio, finish, then close.
 * sendAudio and finish return whether the frame was accepted.
 */
package com.valmetia.imemodule.voice.network

import com.valmetia.imemodule.voice.model.VoiceTranscript

internal interface VoiceSessionClient {
    fun connect(sessionId: String, listener: Listener)
    fun sendAudio(pcm: ByteArray): Boolean
    fun finish(): Boolean
    fun close()

    interface Listener {
        fun onReady()
        fun onTranscript(transcript: VoiceTranscript)
        fun onClosed()
        fun onFailure(throwable: Throwable)
    }
}
