package com.valmetia.imemodule.voice.protocol

import java.nio.ByteBuffer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class DoubaoAsrFrameCodecTest {
    private fun serverFrame(type: Int, flags: Int, body: ByteBuffer.() -> Unit): ByteArray {
        val buffer = ByteBuffer.allocate(256)
        buffer.put(0x11).put(((type shl 4) or flags).toByte()).put(0x10).put(0)
        buffer.body()
        return buffer.array().copyOf(buffer.position())
    }

    @Test
    fun requestFramesCarryTypeFlagsAndPayload() {
        val request = DoubaoAsrFrameCodec.encodeFullClientRequest("{\"a\":1}")
        assertEquals(1, DoubaoAsrFrameCodec.messageType(request))
        assertEquals(7, ByteBuffer.wrap(request).getInt(4))
        val last = DoubaoAsrFrameCodec.encodeAudioOnlyRequest(byteArrayOf(1, 2), isLast = true)
        assertEquals(0x22, last[1].toInt())
        assertArrayEquals(byteArrayOf(1, 2), last.copyOfRange(8, 10))
    }

    @Test
    fun responsePayloadSkipsSequenceNumberAndStopsAtFrameEnd() {
        val text = "{\"result\":{}}".encodeToByteArray()
        val withSequence = serverFrame(9, 1) { putInt(3).putInt(text.size).put(text) }
        assertArrayEquals(text, DoubaoAsrFrameCodec.responsePayload(withSequence))
        val truncated = serverFrame(9, 0) { putInt(100).put(text) }
        assertArrayEquals(text, DoubaoAsrFrameCodec.responsePayload(truncated))
        assertNull(DoubaoAsrFrameCodec.responsePayload(serverFrame(9, 0) { putInt(0) }))
    }

    @Test
    fun errorPayloadReadsCodeAndMessageOnlyFromErrorFrames() {
        val message = " quota exceeded ".encodeToByteArray()
        val error = serverFrame(15, 0) { putInt(45000001).putInt(message.size).put(message) }
        assertEquals(45000001 to "quota exceeded", DoubaoAsrFrameCodec.errorPayload(error))
        assertNull(DoubaoAsrFrameCodec.errorPayload(serverFrame(9, 0) { putInt(1).putInt(0) }))
    }
}
