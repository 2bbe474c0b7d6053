/*
 * Records 16 kHz mono 16-bit PCM and streams it in chunks. start opens a recorder and launches an
 * IO loop that reads 1,600-byte blocks, sends each block's 0..1 level to onLevel and feeds the
 * accumulator, whose full 6,400-byte chunks go to onChunk. stop clears the running flag, stops the
 * recorder, joins the loop, releases the recorder and returns the remainder that is smaller than a
 * chunk. cancel does the same and drops that result.
 */
package com.valmetia.imemodule.voice.audio

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.util.Log

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import kotlin.math.abs
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.sqrt

class PcmAudioRecorder : VoiceAudioRecorder {
    private val accumulator = PcmChunkAccumulator()
    private var audioRecord: AudioRecord? = null
    private var readJob: Job? = null
    /**
     * Written by stop and read by the IO loop on another thread; volatile makes the change visible
     * there and lets the catch tell shutdown errors from real ones.
     */
    @Volatile
    private var running = false

    @SuppressLint("MissingPermission")
    override fun start(
        scope: CoroutineScope,
        onChunk: (ByteArray) -> Unit,
        onLevel: (Float) -> Unit,
        onError: (Throwable) -> Unit,
    ) {
        check(audioRecord == null) { "Audio recorder is already running" }
        val recorder = createAudioRecord()
        if (recorder.state != AudioRecord.STATE_INITIALIZED) {
            recorder.release()
            error("AudioRecord initialization failed")
        }
        audioRecord = recorder
        recorder.startRecording()
        // Recording may fail to begin when the microphone can't be opened; releasing the recorder
        // and clearing the field lets a later start pass its check.
        if (recorder.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
            recorder.release()
            audioRecord = null
            error("Microphone is unavailable")
        }
        running = true
        readJob = scope.launch(Dispatchers.IO) {
            val meterBuffer = ByteArray(METER_BYTES)
            try {
                while (isActive && running) {
                    // Each read is 800 samples, or 50 ms of audio; a negative count is an
                    // AudioRecord error code.
                    val read = recorder.read(meterBuffer, 0, meterBuffer.size, AudioRecord.READ_BLOCKING)
                    if (read < 0) error("AudioRecord read failed: $read")
                    onLevel(normalizedPcm16Amplitude(meterBuffer, read))
                    accumulator.append(meterBuffer, read).forEach(onChunk)
                }
            } catch (error: Throwable) {
                // Errors raised after stop has cleared the flag come from shutdown and are
                // dropped.
                if (running) {
                    Log.e(TAG, "Audio capture failed", error)
                    onError(error)
                }
            }
        }
    }

    override suspend fun stop(): ByteArray = withContext(Dispatchers.IO) {
        running = false
        // Stopping before the join lets a blocked read return; release comes after the join so the
        // loop never reads a released recorder.
        runCatching { audioRecord?.stop() }
        readJob?.cancelAndJoin()
        readJob = null
        audioRecord?.release()
        audioRecord = null
        accumulator.drain()
    }

    override suspend fun cancel() {
        stop()
    }

    private fun createAudioRecord(): AudioRecord {
        val minimumBufferSize = AudioRecord.getMinBufferSize(
            SAMPLE_RATE,
            CHANNEL_CONFIG,
            AUDIO_FORMAT,
        )
        require(minimumBufferSize > 0) { "Unsupported audio recording configuration" }
        // Keeps at least two chunks (400 ms) of buffering even if the platform minimum is lower.
        val bufferSize = maxOf(minimumBufferSize, CHUNK_BYTES * 2)
        val sourceCandidates = listOf(
            MediaRecorder.AudioSource.VOICE_RECOGNITION,
            MediaRecorder.AudioSource.MIC,
        )
        // Tries the speech-tuned source first and the plain mic as a fallback; a constructor that
        // throws or leaves the record uninitialized moves on to the next source.
        for (source in sourceCandidates) {
            val candidate = runCatching {
                AudioRecord(
                    source,
                    SAMPLE_RATE,
                    CHANNEL_CONFIG,
                    AUDIO_FORMAT,
                    bufferSize,
                )
            }.getOrNull() ?: continue
            if (candidate.state == AudioRecord.STATE_INITIALIZED) return candidate
            candidate.release()
        }
        error("AudioRecord initialization failed")
    }

    companion object {
        const val SAMPLE_RATE = 16_000
        const val CHUNK_BYTES = 6_400
        private const val METER_BYTES = 1_600
        private const val CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO
        private const val AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT
        private const val TAG = "PcmAudioRecorder"

        // Maps a blend of RMS and peak level (in dBFS) of 16-bit little-endian PCM onto 0..1,
        // treating very quiet input as silence.
        internal fun normalizedPcm16Amplitude(
            pcm: ByteArray,
            length: Int = pcm.size,
        ): Float {
            val readableLength = length.coerceAtMost(pcm.size)
            val sampleCount = readableLength / 2
            if (sampleCount == 0) return 0f
            var sumSquares = 0.0
            var peak = 0
            var index = 0
            while (index + 1 < readableLength && index + 1 < pcm.size) {
                // Little-endian sample: the low byte is taken unsigned and the high byte signed so
                // the sign carries, e.g. bytes 00 FF give -256; an odd last byte is skipped.
                val sample = (pcm[index].toInt() and 0xff) or (pcm[index + 1].toInt() shl 8)
                sumSquares += sample.toDouble() * sample
                peak = max(peak, abs(sample))
                index += 2
            }
            val rms = sqrt(sumSquares / sampleCount)
            if (rms < 80.0 && peak < 160) return 0f
            val energy = rms * 0.72 + peak * 0.28
            val db = 20.0 * log10(energy / Short.MAX_VALUE)
            // -52 dBFS maps to 0 and -10 dBFS maps to 1; energy 3,277 (about -20 dBFS) gives 32/42
            // ≈ 0.76.
            return ((db + 52.0) / 42.0).toFloat().coerceIn(0f, 1f)
        }
    }
}
