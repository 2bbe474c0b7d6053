/*
 * Encodes outgoing speech-recognition frames and picks apart incoming ones. Both encoders go
 * through encode, which produces a 4-byte header, a big-endian payload length and the payload, so
 * each frame is 8 bytes plus the payload. The readers take the header length and flags from the
 * first two bytes, and messageType also supplies errorPayload's type check.
 */
package com.valmetia.imemodule.voice.protocol

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost

internal object DoubaoAsrFrameCodec {
    private const val PROTOCOL_VERSION = 1
    private const val HEADER_SIZE = 8
    private const val CLIENT_FULL_REQUEST = 1
    private const val CLIENT_AUDIO_ONLY_REQUEST = 2
    const val SERVER_ERROR_RESPONSE = 15

    fun encodeFullClientRequest(json: String): ByteArray {
        val payload = json.encodeToByteArray()
        return encode(
            messageType = CLIENT_FULL_REQUEST,
            flags = 0,
            serialization = 1,
            payload = payload
        )
    }

    fun encodeAudioOnlyRequest(
        pcm: ByteArray,
        isLast: Boolean = false
    ): ByteArray {
        return encode(
            messageType = CLIENT_AUDIO_ONLY_REQUEST,
            flags = if (isLast) 2 else 0,
            serialization = 0,
            payload = pcm
        )
    }

    fun messageType(frame: ByteArray): Int? {
        // Returns null for frames under two bytes; masking with 0xFF stops a negative byte from
        // sign-extending before the shift.
        return frame.getOrNull(1)?.toInt()?.and(0xFF)?.ushr(4)
    }

    fun responsePayload(frame: ByteArray): ByteArray? {
        if (frame.size < HEADER_SIZE) return null

        // The low nibble counts 4-byte words, so 0x11 gives a 4-byte header; flags 1 or 3 add a
        // 4-byte sequence number, which moves the size to offset 8 and the body to offset 12.
        val headerSize = ((frame[0].toInt() and 0x0F) * 4)
        val flags = frame[1].toInt() and 0x0F
        val hasSequence = flags == 1 || flags == 3
        val sizeOffset = headerSize + if (hasSequence) 4 else 0
        if (frame.size < sizeOffset + 4) return null

        val size = ByteBuffer.wrap(frame)
            .order(ByteOrder.BIG_ENDIAN)
            .getInt(sizeOffset)
            .coerceAtLeast(0)
        val start = sizeOffset + 4
        // A negative size becomes 0 and an oversized one is cut at the frame end, so a truncated
        // body comes back short; an empty body yields null.
        val end = (start + size).coerceAtMost(frame.size)
        if (end <= start) return null

        return frame.copyOfRange(start, end)
    }

    fun errorPayload(frame: ByteArray): Pair<Int?, String?>? {
        if (frame.size < HEADER_SIZE + 4) return null
        if (messageType(frame) != SERVER_ERROR_RESPONSE) return null

        val headerSize = (frame[0].toInt() and 0x0F) * 4
        // No sequence number is expected here: the code follows the header directly, then the
        // message length.
        if (frame.size < headerSize + 8) return null

        val buffer = ByteBuffer.wrap(frame).order(ByteOrder.BIG_ENDIAN)
        val code = buffer.getInt(headerSize)
        val size = buffer.getInt(headerSize + 4).coerceAtLeast(0)
        val start = headerSize + 8
        val end = (start + size).coerceAtMost(frame.size)
        val message = if (end > start) {
            frame.copyOfRange(start, end).decodeToString().trim().ifEmpty { null }
        } else {
            null
        }
        return code to message
    }

    private fun encode(
        messageType: Int,
        flags: Int,
        serialization: Int,
        payload: ByteArray
    ): ByteArray {
        val frame = ByteArray(HEADER_SIZE + payload.size)
        // Protocol version in the high nibble, header length of one 4-byte word in the low nibble
        frame[0] = ((PROTOCOL_VERSION shl 4) or 1).toByte()
        frame[1] = ((messageType shl 4) or flags).toByte()
        frame[2] = (serialization shl 4).toByte()
        ByteBuffer.wrap(frame)
            .order(ByteOrder.BIG_ENDIAN)
            .putInt(4, payload.size)
        payload.copyInto(frame, destinationOffset = HEADER_SIZE)
        return frame
    }
}
