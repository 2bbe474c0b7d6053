package com.valmetia.start

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.robolectric.shadows.ShadowAudioRecord

/**
 * The host's microphone: Robolectric's AudioRecord reads the speech WAV the build makes with
 * espeak-ng (-Dvoice.wav), as 16 kHz mono 16-bit PCM at the pace a microphone gives it, then
 * silence. [played] turns true once the whole speech has been read.
 */
object WavMicrophone {
    private const val RATE = 16_000

    @Volatile
    var played = false
        private set

    fun install(wav: File = File(System.getProperty("voice.wav"))) {
        val speech = pcm16kMono(wav.readBytes())
        var position = 0
        played = false
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                val count = sizeInBytes and 1.inv()
                Thread.sleep(count * 1000L / (RATE * 2))
                val n = minOf(count, speech.size - position)
                speech.copyInto(audioData, offsetInBytes, position, position + n)
                audioData.fill(0, offsetInBytes + n, offsetInBytes + count)
                position += n
                if (position == speech.size) played = true
                return count
            }
        })
    }

    /** The data chunk of a 16-bit PCM WAV, first channel only, resampled linearly to 16 kHz. */
    private fun pcm16kMono(wav: ByteArray): ByteArray {
        val buffer = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN)
        var channels = 1
        var rate = RATE
        var offset = 12
        while (offset + 8 <= wav.size) {
            val id = String(wav, offset, 4, Charsets.US_ASCII)
            val size = buffer.getInt(offset + 4).let { if (it < 0 || offset + 8 + it > wav.size) wav.size - offset - 8 else it }
            if (id == "fmt ") {
                channels = buffer.getShort(offset + 10).toInt()
                rate = buffer.getInt(offset + 12)
            } else if (id == "data") {
                val frames = size / (2 * channels)
                val samples = ShortArray(frames) { buffer.getShort(offset + 8 + it * 2 * channels) }
                val outFrames = (frames.toLong() * RATE / rate).toInt()
                val out = ByteBuffer.allocate(outFrames * 2).order(ByteOrder.LITTLE_ENDIAN)
                for (i in 0 until outFrames) {
                    val at = i.toDouble() * rate / RATE
                    val low = at.toInt().coerceAtMost(frames - 1)
                    val high = (low + 1).coerceAtMost(frames - 1)
                    out.putShort((samples[low] + (samples[high] - samples[low]) * (at - low)).toInt().toShort())
                }
                return out.array()
            }
            offset += 8 + size + (size and 1)
        }
        error("no PCM data in WAV")
    }
}
