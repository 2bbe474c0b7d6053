/*
 * Times the network phases of an OkHttp call and passes each one to the report callback as a
 * VolcengineOcrTimingEvent tagged with the request's x-request-id header. Start hooks store a
 * timestamp under a phase name in one map, and the matching end hook removes it and reports the
 * elapsed milliseconds. Connection acquisition is reported on its own event, with whether a pooled
 * connection was reused. All timing state is per instance, so calls that overlap on one listener
 * share the same map.
 */
package com.valmetia.imemodule.communication.ocr

import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import okhttp3.Call
import okhttp3.Connection
import okhttp3.EventListener
import okhttp3.Handshake
import okhttp3.Protocol
import okhttp3.Response

class OcrNetworkTimingListener(
    private val report: (VolcengineOcrTimingEvent) -> Unit
) : EventListener() {
    /**
     * Maps a phase name to its System.nanoTime start, and holds an entry only between start and
     * end, so an end without a start reports nothing.
     */
    private val starts = mutableMapOf<String, Long>()
    /**
     * Cleared by callStart and set only by connectStart, so if it is still false when a connection
     * is acquired, a pooled connection was reused.
     */
    private var connected = false

    override fun callStart(call: Call) { connected = false }

    override fun dnsStart(call: Call, domainName: String) = start("dns")

    override fun dnsEnd(call: Call, domainName: String, inetAddressList: List<InetAddress>) = end(call, "dns")

    override fun connectStart(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy) {
        connected = true
        start("connect")
        start("tcp")
    }

    /**
     * For TLS the tcp phase closes here, so the later end for tcp in connectEnd finds no entry and
     * is skipped; without TLS, tcp closes in connectEnd.
     */
    override fun secureConnectStart(call: Call) {
        end(call, "tcp")
        start("tls")
    }

    override fun secureConnectEnd(call: Call, handshake: Handshake?) = end(call, "tls")

    override fun connectEnd(
        call: Call,
        inetSocketAddress: InetSocketAddress,
        proxy: Proxy,
        protocol: Protocol?
    ) {
        end(call, "tcp")
        end(call, "connect")
    }

    override fun connectFailed(
        call: Call,
        inetSocketAddress: InetSocketAddress,
        proxy: Proxy,
        protocol: Protocol?,
        ioe: IOException
    ) {
        // Ends every connection phase as failed, and end skips any phase that never started, such
        // as tls on a plain connection.
        end(call, "tcp", "failed")
        end(call, "tls", "failed")
        end(call, "connect", "failed")
    }

    override fun connectionAcquired(call: Call, connection: Connection) {
        report(
            VolcengineOcrTimingEvent(
                event = "ocr_network_connection_acquired",
                requestId = call.request().header("x-request-id").orEmpty(),
                status = "success",
                details = mapOf(
                    "reused" to (!connected).toString(),
                    "connectionId" to System.identityHashCode(connection).toString()
                )
            )
        )
    }

    /**
     * after_body runs from the end of the request body to the end of the response headers.
     */
    override fun requestBodyEnd(call: Call, byteCount: Long) = start("after_body")

    override fun responseHeadersEnd(call: Call, response: Response) = end(call, "after_body")

    private fun start(phase: String) { starts[phase] = System.nanoTime() }

    private fun end(call: Call, phase: String, status: String = "success") {
        // Integer division truncates, so 1,999,999 ns is reported as 1 ms.
        val startedAt = starts.remove(phase) ?: return
        report(
            VolcengineOcrTimingEvent(
                event = "ocr_network_$phase",
                requestId = call.request().header("x-request-id").orEmpty(),
                status = status,
                elapsedMs = (System.nanoTime() - startedAt) / 1_000_000L
            )
        )
    }
}
