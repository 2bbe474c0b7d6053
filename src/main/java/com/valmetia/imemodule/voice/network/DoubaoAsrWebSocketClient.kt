/*
 * Streams one speech recognition session over an OkHttp WebSocket and turns its events into
 * VoiceSessionClient callbacks. connect opens the socket. Once it opens, a full client request is
 * sent, built from the session id, a fresh request id and the session options, and only after that
 * are audio frames accepted. Binary replies are parsed into transcripts, and text replies are
 * treated as proxy rejections. finish sends one empty last frame, and close resets all state so
 * the same instance can connect again.
 */
package com.valmetia.imemodule.voice.network

import android.util.Log
import com.valmetia.imemodule.BuildConfig
import com.valmetia.imemodule.voice.protocol.DoubaoAsrFrameCodec
import com.valmetia.imemodule.voice.protocol.DoubaoAsrResponseMapper
import com.valmetia.imemodule.voice.protocol.DoubaoAsrSessionConfig
import com.valmetia.imemodule.voice.protocol.DoubaoAsrSessionOptions
import java.net.InetAddress
import java.net.URI
import java.util.UUID
import java.util.concurrent.TimeUnit
import okhttp3.Dns
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONObject

/**
 * The default client reads the endpoint's host with URI when the instance is built, so a malformed
 * endpoint throws at construction.
 */
internal class DoubaoAsrWebSocketClient(
    private val endpoint: String,
    private val sessionOptions: DoubaoAsrSessionOptions = DoubaoAsrSessionOptions(),
    private val client: OkHttpClient = defaultClient(endpoint),
) : VoiceSessionClient {

    /**
     * Marks the current session. Each listener callback compares its socket with this one and
     * ignores events from any other, so once close() nulls it, late events from the old socket are
     * dropped.
     */
    private var webSocket: WebSocket? = null
    /**
     * True only from a successfully sent session request until failure, closure or close(). It
     * gates both sendAudio and finish.
     */
    private var ready = false
    /**
     * Set by the first finish call and cleared only by close, so at most one last frame goes out
     * per session.
     */
    private var finalSent = false
    private var listener: VoiceSessionClient.Listener? = null

    override fun connect(sessionId: String, listener: VoiceSessionClient.Listener) {
        // Calling connect a second time without close throws IllegalStateException.
        check(webSocket == null) { "WebSocket session is already active" }
        this.listener = listener
        val request = Request.Builder().url(endpoint).build()
        webSocket = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                if (this@DoubaoAsrWebSocketClient.webSocket !== webSocket) return
                // Each opened socket gets a new random request id, while sessionId comes from the
                // caller.
                val requestId = UUID.randomUUID().toString()
                val frame = DoubaoAsrFrameCodec.encodeFullClientRequest(
                    DoubaoAsrSessionConfig.build(sessionId, requestId, sessionOptions),
                )
                // send returns false when OkHttp will not queue the frame. ready then stays false,
                // so sendAudio and finish keep returning false.
                if (!webSocket.send(frame.toByteString())) {
                    listener.onFailure(IllegalStateException("Unable to send ASR session request"))
                    return
                }
                // ready is set before onReady, so audio the listener sends from inside that
                // callback is accepted.
                ready = true
                listener.onReady()
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                if (this@DoubaoAsrWebSocketClient.webSocket !== webSocket) return
                // parse yields a Result. A success goes to onTranscript, while a failure is logged
                // and reported; this code does not close the socket in either case.
                val result = DoubaoAsrResponseMapper.parse(bytes.toByteArray())
                result.getOrNull()?.let(listener::onTranscript)
                result.exceptionOrNull()?.let { throwable ->
                    Log.e(TAG, "ASR response rejected", throwable)
                    listener.onFailure(throwable)
                }
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                if (this@DoubaoAsrWebSocketClient.webSocket !== webSocket) return
                // Every text frame counts as a rejection. The JSON is read only for the log, and
                // text that does not parse logs null fields instead of throwing.
                val diagnostic = runCatching { JSONObject(text) }.getOrNull()
                val response = diagnostic?.optJSONObject("response")
                Log.e(
                    TAG,
                    "ASR proxy rejected session" +
                        ", stage=${diagnostic?.optString("stage")}" +
                        ", statusCode=${response?.optInt("statusCode")}" +
                        ", apiStatus=${response?.optString("xApiStatusCode")}" +
                        ", apiMessage=${response?.optString("xApiMessage")}",
                )
                listener.onFailure(IllegalStateException("ASR proxy rejected the session"))
            }

            override fun onFailure(webSocket: WebSocket, throwable: Throwable, response: Response?) {
                if (this@DoubaoAsrWebSocketClient.webSocket !== webSocket) return
                // Clearing ready stops any further audio or finish frames from being sent on the
                // failed socket.
                ready = false
                Log.e(
                    TAG,
                    "WebSocket failed, responseCode=${response?.code}",
                    throwable,
                )
                listener.onFailure(throwable)
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                if (this@DoubaoAsrWebSocketClient.webSocket !== webSocket) return
                // This callback only logs, and the listener is told only in onClosed. The reason
                // is cut to MAX_LOG_REASON_LENGTH characters.
                Log.w(
                    TAG,
                    "WebSocket closing, code=$code, reason=${reason.take(MAX_LOG_REASON_LENGTH)}",
                )
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                if (this@DoubaoAsrWebSocketClient.webSocket !== webSocket) return
                // ready is cleared just as in onFailure. onClosed reaches the listener only while
                // this socket is still current, so an earlier close() call suppresses it.
                ready = false
                Log.w(
                    TAG,
                    "WebSocket closed, code=$code, reason=${reason.take(MAX_LOG_REASON_LENGTH)}",
                )
                listener.onClosed()
            }
        })
    }

    override fun sendAudio(pcm: ByteArray): Boolean {
        // For example, before onOpen or after finish this returns false without sending. Otherwise
        // it reports whether OkHttp queued the encoded frame.
        return ready && !finalSent && webSocket?.send(DoubaoAsrFrameCodec.encodeAudioOnlyRequest(pcm).toByteString()) == true
    }

    override fun finish(): Boolean {
        if (!ready || finalSent) return false
        // finalSent is marked before sending, so a second finish returns false even if this send
        // was rejected.
        finalSent = true
        // The last frame is an empty audio payload flagged as final.
        return webSocket?.send(DoubaoAsrFrameCodec.encodeAudioOnlyRequest(byteArrayOf(), true).toByteString()) == true
    }

    override fun close() {
        // State is cleared before the socket closes, so any later callbacks from this socket fail
        // the identity check. The reset also lets connect run again.
        val socket = webSocket
        webSocket = null
        ready = false
        finalSent = false
        listener = null
        socket?.close(NORMAL_CLOSE_CODE, null)
    }

    companion object {
        const val STREAMING_PATH = "/zanbao/doubao-asr/streaming"
        private const val QA_HOST = "qa.voice-proxy.example"
        // Debug builds resolve the QA host to this fixed IPv4 address.
        private const val QA_HOST_IPV4 = "203.0.113.10"
        /**
         * 1000 is the WebSocket normal-closure code.
         */
        private const val NORMAL_CLOSE_CODE = 1000
        private const val TAG = "DoubaoAsrWebSocket"
        private const val MAX_LOG_REASON_LENGTH = 120

        /**
         * Builds the streaming WebSocket endpoint from an http(s) or ws(s) origin.
         */
        fun endpointFromOrigin(origin: String): String {
            val normalized = origin.trim().trimEnd('/')
            // A blank origin throws IllegalArgumentException.
            require(normalized.isNotEmpty()) { "ASR WebSocket endpoint is not configured" }
            // http maps to ws and https maps to wss. Any other string passes through unchanged and
            // must already use a WebSocket scheme.
            val secure = when {
                normalized.startsWith("https://") -> "wss://" + normalized.removePrefix("https://")
                normalized.startsWith("http://") -> "ws://" + normalized.removePrefix("http://")
                else -> normalized
            }
            require(secure.startsWith("wss://") || secure.startsWith("ws://")) {
                "ASR WebSocket endpoint must use ws or wss"
            }
            return if (secure.endsWith(STREAMING_PATH)) secure else secure + STREAMING_PATH
        }

        private fun defaultClient(endpoint: String): OkHttpClient {
            val builder = OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(0, TimeUnit.MILLISECONDS)

            // The DNS override applies only in debug builds and only when the endpoint host equals
            // QA_HOST.
            if (BuildConfig.DEBUG && URI(endpoint).host == QA_HOST) {
                builder.dns(
                    object : Dns {
                        override fun lookup(hostname: String): List<InetAddress> {
                            return if (hostname == QA_HOST) {
                                listOf(InetAddress.getByName(QA_HOST_IPV4))
                            } else {
                                // All other hostnames still resolve through system DNS.
                                Dns.SYSTEM.lookup(hostname)
                            }
                        }
                    },
                )
            }
            return builder.build()
        }
    }
}
