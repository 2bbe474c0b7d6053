/*
 * Sends one HEAD request to the root of the OCR endpoint so the shared connection pool holds an
 * open connection. warmUp lets only one run at a time, allows at most one attempt per 30 seconds,
 * and reports start and outcome through report. executeHead turns OkHttp's async callback into a
 * suspending call.
 */
package com.valmetia.imemodule.communication.ocr

import java.io.IOException
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.suspendCancellableCoroutine

import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class OcrConnectionWarmUp(
    private val client: OkHttpClient,
    private val clockMs: () -> Long = { System.nanoTime() / 1_000_000 },
    private val report: (VolcengineOcrTimingEvent) -> Unit = {}
) {
    private val running = AtomicBoolean(false)
    // Null until the first attempt, so the first call is never throttled.
    private var lastAttemptMs: Long? = null

    suspend fun warmUp(endpoint: HttpUrl) {
        // A caller that loses this race returns at once rather than waiting.
        if (!running.compareAndSet(false, true)) return
        try {
            val now = clockMs()
            // Skip when attempted within the last 30 s or an idle connection is already pooled
            if (lastAttemptMs?.let { now - it < 30_000L } == true || client.connectionPool.idleConnectionCount() > 0) return
            // Set before the request, so failed attempts also count toward the 30 s window.
            lastAttemptMs = now
            val requestId = "ocr-warmup-${UUID.randomUUID()}"
            val root = endpoint.newBuilder().encodedPath("/").query(null).fragment(null).username("").password("").build()
            val request = Request.Builder().url(root).head().header("x-request-id", requestId).build()
            report(VolcengineOcrTimingEvent("ocr_warmup_started", requestId, "started"))
            // The derived client shares the original's pool, so its connection counts in later
            // idle checks.
            val warm = client.newBuilder().callTimeout(8L, TimeUnit.SECONDS).followRedirects(false).followSslRedirects(false).build()
            try {
                val status = executeHead(warm.newCall(request))
                report(VolcengineOcrTimingEvent("ocr_warmup_completed", requestId, "connected", elapsedMs = clockMs() - now, details = mapOf("httpStatus" to status.toString())))
            } catch (error: IOException) {
                // Elapsed time is measured from now; errors other than IOException propagate after
                // the flag is cleared.
                report(VolcengineOcrTimingEvent("ocr_warmup_completed", requestId, "failed", elapsedMs = clockMs() - now, details = mapOf("errorType" to error.javaClass.simpleName)))
            }
        } finally {
            // Runs on every exit, including early returns, so later calls are not locked out.
            running.set(false)
        }
    }

    // Cancelling the coroutine cancels the call; the isActive checks stop a late callback from
    // resuming it.
    private suspend fun executeHead(call: Call): Int = suspendCancellableCoroutine { continuation ->
        continuation.invokeOnCancellation { call.cancel() }
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = if (continuation.isActive) continuation.resumeWithException(e) else Unit
            override fun onResponse(call: Call, response: Response) {
                // use closes the response so the connection can return to the pool.
                val code = response.use { it.code }
                if (continuation.isActive) continuation.resume(code)
            }
        })
    }
}
