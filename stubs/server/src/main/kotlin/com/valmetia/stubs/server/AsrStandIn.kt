/*
 * Stands in for the streaming speech recognizer that voice/network/DoubaoAsrWebSocketClient opens
 * (wss://…/zanbao/doubao-asr/streaming, the binary frames of voice/protocol). No recognizer can be
 * had here: the text it "hears" is the run's, read from asr-text.txt beside the trust store when a
 * session starts. It reads the session request (appended as one JSON line to asr-sessions.jsonl
 * there, so a run can see the hotwords it was sent) and every audio frame, answers each audio
 * frame with a partial result one character longer, and the last frame with the final result.
 */
package com.valmetia.stubs.server

import java.io.File
import java.nio.ByteBuffer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okio.ByteString
import okio.ByteString.Companion.toByteString

private const val STREAMING_PATH = "/zanbao/doubao-asr/streaming"
private const val DEFAULT_TEXT = "你好"

// Client frames: 4-byte header (type in the high nibble of byte 1, flags in the low one), a
// 4-byte payload size, then the payload. Type 1 is the session request, 2 an audio frame; flags 2
// mark the last audio frame.
private const val CLIENT_FULL_REQUEST = 1
private const val CLIENT_AUDIO_ONLY_REQUEST = 2
private const val LAST_AUDIO_FLAGS = 2
private const val SERVER_FULL_RESPONSE = 9

internal fun registerAsr(router: StubRouter, directory: File) {
    router.get(STREAMING_PATH) { MockResponse().withWebSocketUpgrade(AsrSession(directory)) }
}

private class AsrSession(private val directory: File) : WebSocketListener() {
    private var text = DEFAULT_TEXT
    private var audioFrames = 0
    private var sequence = 0

    override fun onOpen(webSocket: WebSocket, response: Response) {
        text = File(directory, "asr-text.txt").takeIf { it.isFile }?.readText()?.trim()?.ifEmpty { null } ?: DEFAULT_TEXT
    }

    override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
        val frame = bytes.toByteArray()
        val type = (frame[1].toInt() and 0xFF) ushr 4
        val flags = frame[1].toInt() and 0x0F
        val size = ByteBuffer.wrap(frame, 4, 4).int
        val payload = frame.copyOfRange(8, 8 + size)
        when (type) {
            CLIENT_FULL_REQUEST -> {
                val request = Json.parseToJsonElement(payload.decodeToString()).toString()
                synchronized(AsrSession::class.java) {
                    File(directory, "asr-sessions.jsonl").appendText(request + "\n")
                }
            }
            CLIENT_AUDIO_ONLY_REQUEST -> if (flags == LAST_AUDIO_FLAGS) {
                webSocket.send(result(text, final = true))
            } else if (payload.isNotEmpty()) {
                audioFrames += 1
                val codePoints = text.codePointCount(0, text.length)
                val shown = audioFrames.coerceAtMost(codePoints - 1)
                if (shown > 0) webSocket.send(result(text.substring(0, text.offsetByCodePoints(0, shown)), final = false))
            }
        }
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        webSocket.close(code, null)
    }

    // A full server response: header, sequence number (flags 1; 3 with a negative number on the
    // last), payload size, JSON payload.
    private fun result(value: String, final: Boolean): ByteString {
        sequence += 1
        val payload = buildJsonObject {
            putJsonObject("result") {
                put("text", value)
                putJsonArray("utterances") {
                    addJsonObject {
                        put("text", value)
                        put("definite", final)
                    }
                }
            }
        }.toString().encodeToByteArray()
        val buffer = ByteBuffer.allocate(12 + payload.size)
        buffer.put(0x11).put(((SERVER_FULL_RESPONSE shl 4) or if (final) 3 else 1).toByte()).put(0x10).put(0)
        buffer.putInt(if (final) -sequence else sequence).putInt(payload.size).put(payload)
        return buffer.array().toByteString()
    }
}
