/*
 * Recorder contract: start streams chunks, levels and errors through callbacks; stop returns the
 * leftover audio.
 */
package com.valmetia.imemodule.voice.audio

import kotlinx.coroutines.CoroutineScope

interface VoiceAudioRecorder {
    fun start(
        scope: CoroutineScope,
        onChunk: (ByteArray) -> Unit,
        onLevel: (Float) -> Unit,
        onError: (Throwable) -> Unit,
    )

    suspend fun stop(): ByteArray
    suspend fun cancel()
}
