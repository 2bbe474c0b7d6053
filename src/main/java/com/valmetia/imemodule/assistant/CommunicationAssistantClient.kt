/*
 * Sends communication-assistant requests over OkHttp to an endpoint derived from a configurable
 * origin, and turns the server's JSON envelopes into a CommunicationAssistantResponse or a
 * CommunicationAssistantException. Both reply paths follow the same steps: build a JSON body,
 * ensure the encryption configuration is ready, encrypt the body, post it with platform,
 * request-id and optional bearer headers, then decrypt the envelope's "data" and hand it to the
 * companion parsers. execute reads the whole response and reports a timing event for each phase to
 * the optional listener. executeStreaming reads server-sent data lines and forwards text deltas as
 * they arrive. uploadScreenshot posts a multipart JPEG and returns an upload id, and warmUp
 * refreshes the encryption configuration ahead of use.
 */
package com.valmetia.imemodule.assistant

import android.os.SystemClock
import com.valmetia.imemodule.BuildConfig
import com.valmetia.imemodule.network.YouzanEncryptionClient
import java.io.IOException
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.net.URI
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Dns
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okio.Buffer

/**
 * Each provider is called again on every request, so origin, token and user name changes take
 * effect on the next call. The timing listener is optional, and its failures never reach callers.
 */
internal class CommunicationAssistantClient(
    private val originProvider: () -> String,
    private val tokenProvider: () -> String?,
    private val userNameProvider: () -> String = { "zanbao-android" },
    private val suppliedClient: OkHttpClient? = null,
    private val timingListener: CommunicationAssistantTimingListener? = null
) {
    // Built once, on first access, from the origin at that moment. A later origin change alters
    // request URLs but not the timeouts or DNS setup chosen here. A supplied client is used
    // exactly as given. If endpoint() throws during initialisation, Kotlin's lazy retries on the
    // next access.
    private val client: OkHttpClient by lazy { suppliedClient ?: defaultClient(endpoint(originProvider())) }
    // Shares the same OkHttp client and origin provider, and is also created on first use.
    private val encryptionClient: YouzanEncryptionClient by lazy { YouzanEncryptionClient(originProvider, client) }
    // Lets only one warmUp run at a time. Callers that find it held return at once instead of
    // waiting.
    private val warmupMutex = Mutex()
    // Written and read only while warmupMutex is held. It is null until the first attempt.
    private var lastWarmupAttemptNanos: Long? = null

    // Suspends only while the encryption configuration is being fetched. Every outcome except
    // cancellation is reported as a timing event, not thrown, so callers can fire it without
    // handling errors.
    suspend fun warmUp() {
        if (!warmupMutex.tryLock()) return
        try {
            val now = System.nanoTime()
            // Throttles attempts to one per 30 seconds, whether or not the previous one succeeded.
            // For example, an attempt at t is followed by a skipped call at t+10 s and a new
            // attempt at t+31 s.
            if (lastWarmupAttemptNanos?.let { now - it < TimeUnit.SECONDS.toNanos(30) } == true) return
            // The attempt time is recorded before the attempt runs, so a slow or failing refresh
            // still holds off retries for the full window.
            lastWarmupAttemptNanos = now
            val configStartedAt = SystemClock.elapsedRealtime()
            try {
                // refresh = true here, whereas the request paths call ensureConfig() with its
                // default.
                val warmed = encryptionClient.ensureConfig(refresh = true)
                // The status is "ready" or "failed" depending on the boolean ensureConfig returns.
                // Elapsed time is measured from configStartedAt.
                emitTiming(
                    event = "dify_warmup_completed",
                    requestId = "dify-warmup",
                    status = if (warmed) "ready" else "failed",
                    error = null,
                    startedAtMs = configStartedAt
                )
            } catch (error: CancellationException) {
                // Cancellation is rethrown so the caller's coroutine stops. The finally block
                // still releases the mutex.
                throw error
            } catch (error: Exception) {
                // Any other failure is reported with the same event and a "failed" status, then
                // swallowed.
                emitTiming(
                    event = "dify_warmup_completed",
                    requestId = "dify-warmup",
                    status = "failed",
                    error = null,
                    startedAtMs = configStartedAt
                )
            }
        } finally {
            // Runs on every exit path, including the early throttle return, so the lock never
            // stays held.
            warmupMutex.unlock()
        }
    }

    // Suspends until the upload finishes and returns the server-assigned upload id. That id has
    // already been checked by parseScreenshotUpload.
    suspend fun uploadScreenshot(jpeg: ByteArray, requestId: String): String {
        // Rejects an empty image or one over 4,194,304 bytes (4 MiB) with IllegalArgumentException
        // before any network work. For example, 4,194,305 bytes fails.
        require(jpeg.isNotEmpty() && jpeg.size <= 4 * 1024 * 1024) { "图片过大，请缩小页面后重试" }
        val body = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("userName", userNameProvider())
            .addFormDataPart("file", "screenshot.jpg", jpeg.toRequestBody("image/jpeg".toMediaType()))
            .build()
        // The upload URL comes from swapping the file name in the execute endpoint. It keeps the
        // same host, scheme and directory.
        val request = Request.Builder()
            .url(endpoint(originProvider()).replace("execute.json", "upload-file.json"))
            .header("x-platform", "Android")
            .header("x-request-id", requestId)
            .post(body)
        // The Authorization header is added only for a non-blank token. The token is sent
        // untrimmed here, whereas execute trims it.
        tokenProvider()?.takeIf { it.isNotBlank() }?.let { request.header("Authorization", "Bearer $it") }
        return suspendCancellableCoroutine { continuation ->
            val call = client.newCall(request.build())
            // Cancelling the coroutine cancels the HTTP call. The isActive checks in the callbacks
            // then skip resuming.
            continuation.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, exception: IOException) {
                    // Every transport failure becomes a CommunicationAssistantException with
                    // errorCode "network_error" and the upload phase. The original IOException is
                    // kept as the cause.
                    if (continuation.isActive) continuation.resumeWithException(
                        CommunicationAssistantException("图片上传失败：网络请求失败，请稍后重试", cause = exception, errorCode = "network_error", phase = "图片上传")
                    )
                }
                override fun onResponse(call: Call, response: Response) {
                    // use() closes the response on every exit path, including the early return
                    // below.
                    response.use {
                        if (!continuation.isActive) return
                        // The body is read as a string before the status check. A missing body
                        // becomes an empty string, which then fails JSON parsing.
                        val text = response.body?.string().orEmpty()
                        // A non-2xx status throws IllegalStateException with the user-facing
                        // message. Parse and validation errors from parseScreenshotUpload pass
                        // through unchanged.
                        val result = runCatching {
                            check(response.isSuccessful) { "图片上传服务不可用，请稍后重试或切换火山 OCR" }
                            parseScreenshotUpload(text)
                        }
                        result.onSuccess { continuation.resume(it) }.onFailure { continuation.resumeWithException(it) }
                    }
                }
            })
        }
    }

    // Streams the reply. onText receives each text delta on OkHttp's callback thread, so callers
    // must switch threads themselves if they need to. The returned response comes from the final
    // envelope event.
    suspend fun executeStreaming(
        inputs: JsonObject,
        requestId: String,
        onText: (String) -> Unit
    ): CommunicationAssistantResponse {
        val requestStartedAt = SystemClock.elapsedRealtime()
        // Unlike execute, the body holds only inputs and the untrimmed user name, with no query,
        // queryType or conversationId.
        val rawBody = buildJsonObject {
            put("inputs", inputs)
            put("userName", userNameProvider())
        }
        // A configuration failure throws IllegalStateException out of this method before any HTTP
        // call. Only success timing events are emitted in this block.
        val encryptedBody = withContext(Dispatchers.IO) {
            val configStartedAt = SystemClock.elapsedRealtime()
            check(encryptionClient.ensureConfig()) { "加密配置不可用" }
            emitTiming("dify_config_ready", requestId, "success", null, configStartedAt)
            val encryptStartedAt = SystemClock.elapsedRealtime()
            encryptionClient.encryptRequest(rawBody).also {
                emitTiming("dify_encrypt_completed", requestId, "success", null, encryptStartedAt)
            }
        }
        // Targets the streaming variant of the execute URL and asks for an event-stream response.
        val request = Request.Builder()
            .url(endpoint(originProvider()).replace("execute.json", "execute-streaming.json"))
            .header("Accept", "text/event-stream")
            .header("x-platform", "Android")
            .header("x-request-id", requestId)
            .post(encryptedBody.toString().toRequestBody(JSON_MEDIA_TYPE))
        // Added only for a non-blank token, which is sent untrimmed.
        tokenProvider()?.takeIf { it.isNotBlank() }?.let { request.header("Authorization", "Bearer $it") }

        return suspendCancellableCoroutine { continuation ->
            val call = client.newCall(request.build())
            // Reported before enqueue. The token-presence flag and endpoint path are read back
            // from the built request, so they match what is sent.
            emitTiming(
                event = "dify_http_request_enqueued",
                requestId = requestId,
                status = "started",
                error = null,
                startedAtMs = requestStartedAt,
                details = mapOf(
                    "requestMode" to "streaming",
                    "authTokenPresent" to (call.request().header("Authorization") != null).toString(),
                    "endpointPath" to call.request().url.encodedPath
                )
            )
            continuation.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                // The failure event is emitted even if the coroutine was already cancelled.
                // Resuming is skipped in that case.
                override fun onFailure(call: Call, exception: IOException) {
                    emitTiming(
                        "dify_http_failed",
                        requestId,
                        "failed",
                        errorSummary(exception),
                        requestStartedAt,
                        mapOf("exceptionClass" to exception::class.java.simpleName)
                    )
                    if (continuation.isActive) {
                        continuation.resumeWithException(
                            CommunicationAssistantException(
                                "生成助手回复失败：网络请求失败，请稍后重试",
                                cause = exception,
                                errorCode = "network_error",
                                phase = EXECUTION_PHASE
                            )
                        )
                    }
                }

                // Holds the connection open while it reads the stream line by line, so onText
                // calls can arrive long before the response completes.
                override fun onResponse(call: Call, response: Response) {
                    response.use {
                        if (!continuation.isActive) return
                        val result = runCatching {
                            if (!response.isSuccessful) {
                                // A non-2xx status reads the whole body and throws the
                                // envelope-based error built by parseError.
                                throw parseError(response.code, response.body?.string().orEmpty())
                            }
                            val source = response.body?.source()
                            var finalEnvelope: JsonObject? = null
                            // "data:" lines carry text deltas until the final envelope that has a code
                            while (source != null) {
                                // A null line means end of stream, which ends the loop. A null
                                // source (no body) skips the loop entirely.
                                val line = source.readUtf8Line() ?: break
                                val payload = line.removePrefix("data:").trim()
                                // Non-data lines, such as event names, comments or blank
                                // separators, and empty data payloads are skipped.
                                if (!line.startsWith("data:") || payload.isEmpty()) continue
                                // A payload that is not a JSON object throws and fails the whole
                                // call, even if deltas were already delivered.
                                val event = JSON.parseToJsonElement(payload).jsonObject
                                // Any event carrying a "code" key is treated as an envelope, and
                                // the last one seen wins. Text inside envelope events is not
                                // forwarded.
                                if (event.containsKey("code")) {
                                    finalEnvelope = event
                                } else {
                                    (event["text"] as? JsonPrimitive)?.contentOrNull?.let(onText)
                                }
                            }
                            // A stream that ends without any coded event fails with errorCode
                            // "invalid_response".
                            val envelope = finalEnvelope ?: throw CommunicationAssistantException(
                                "生成助手回复失败：服务响应格式错误",
                                errorCode = "invalid_response",
                                phase = EXECUTION_PHASE
                            )
                            // The envelope is decrypted, serialized and parsed again, so the
                            // streaming and non-streaming paths share one set of validation rules.
                            parseResponse(normalizeResponse(envelope).toString())
                        }
                        result.onSuccess { continuation.resume(it) }
                            .onFailure { continuation.resumeWithException(it) }
                    }
                }
            })
        }
    }

    /**
     * Blocking workflow call that reports a timing event for every request phase.
     */
    suspend fun execute(
        query: String,
        inputs: JsonObject,
        requestId: String,
        conversationId: String? = null,
        queryType: String = DEFAULT_QUERY_TYPE
    ): CommunicationAssistantResponse {
        // Every timing event of this call measures elapsed time from this instant, so the phases
        // of one request line up on one timeline.
        val startedAt = SystemClock.elapsedRealtime()
        // Holds only sizes, sorted key names and presence flags, never the query or input values.
        // Key lists are cut to 240 characters.
        val eventBaseDetails = mapOf(
            "requestMode" to "blocking",
            "queryType" to queryType,
            "queryLength" to query.length.toString(),
            "queryArgumentPresent" to query.isNotBlank().toString(),
            "inputKeys" to inputs.keys.sorted().joinToString(",").take(MAX_DETAIL_VALUE_LENGTH),
            "conversationIdPresent" to (!conversationId.isNullOrBlank()).toString()
        )
        emitTiming("dify_request_prepare_started", requestId, "started", null, startedAt, eventBaseDetails)
        val rawBody = buildJsonObject {
            put("inputs", inputs)
            put("query", query)
            put("queryType", queryType)
            conversationId?.takeIf { it.isNotBlank() }?.let { put("conversationId", it) }
            // The user name is trimmed and left out when empty. A conversationId is sent only if
            // non-blank.
            userNameProvider().trim().takeIf { it.isNotEmpty() }?.let { put("userName", it) }
        }
        emitTiming(
            "dify_request_body_built",
            requestId,
            "success",
            null,
            startedAt,
            eventBaseDetails + mapOf(
                "rawBodyBytes" to rawBody.toString().toByteArray().size.toString(),
                "rawBodyKeys" to rawBody.keys.sorted().joinToString(",").take(MAX_DETAIL_VALUE_LENGTH)
            )
        )
        // Any failure while preparing the body, including an unavailable configuration, emits two
        // failure events with phase "prepare". The original exception is then rethrown unchanged.
        val encryptedBody = try {
            val configStartedAt = SystemClock.elapsedRealtime()
            emitTiming("dify_security_config_started", requestId, "started", null, startedAt)
            val configReady = withContext(Dispatchers.IO) { encryptionClient.ensureConfig() }
            emitTiming(
                "dify_security_config_completed",
                requestId,
                if (configReady) "success" else "failed",
                null,
                startedAt,
                mapOf(
                    "configElapsedMs" to (SystemClock.elapsedRealtime() - configStartedAt).coerceAtLeast(0L).toString(),
                    "configAvailable" to configReady.toString()
                )
            )
            // A false result from ensureConfig becomes a CommunicationAssistantException with
            // errorCode "encryption_config_unavailable" before any encryption is tried.
            if (!configReady) {
                throw CommunicationAssistantException(
                    "生成助手回复失败：加密配置不可用",
                    errorCode = "encryption_config_unavailable",
                    phase = EXECUTION_PHASE
                )
            }
            val encryptStartedAt = SystemClock.elapsedRealtime()
            emitTiming("dify_request_encryption_started", requestId, "started", null, startedAt)
            // Encryption runs on the IO dispatcher. Its event records both the encryption time and
            // the encrypted body size.
            withContext(Dispatchers.IO) { encryptionClient.encryptRequest(rawBody) }.also {
                emitTiming(
                    "dify_request_encryption_completed",
                    requestId,
                    "success",
                    null,
                    startedAt,
                    mapOf(
                        "encryptionElapsedMs" to (SystemClock.elapsedRealtime() - encryptStartedAt)
                            .coerceAtLeast(0L)
                            .toString(),
                        "encryptedBodyBytes" to it.toString().toByteArray().size.toString()
                    )
                )
            }
        } catch (error: Throwable) {
            emitTiming(
                "dify_request_prepare_failed",
                requestId,
                "failed",
                errorSummary(error),
                startedAt,
                mapOf("exceptionClass" to error::class.java.simpleName)
            )
            emitTiming(
                "dify_request_finished",
                requestId,
                "failed",
                errorSummary(error),
                startedAt,
                mapOf("phase" to "prepare")
            )
            throw error
        }

        // The token is trimmed, and a blank token sends no Authorization header. Its presence is
        // added to the timing details.
        val authToken = tokenProvider()?.trim()?.takeIf { it.isNotEmpty() }
        val requestDetails = eventBaseDetails + mapOf("authTokenPresent" to (authToken != null).toString())
        val request = Request.Builder()
            .url(endpoint(originProvider()))
            .header("x-platform", "Android")
            .header("x-request-id", requestId)
            .post(encryptedBody.toString().toRequestBody(JSON_MEDIA_TYPE))
        authToken?.let { request.header("Authorization", "Bearer $it") }

        // The call is created before suspending, so the cancellation handler below can reach it.
        val call = client.newCall(request.build())
        return suspendCancellableCoroutine { continuation ->
            continuation.invokeOnCancellation {
                // runCatching keeps an exception from cancel() from escaping the handler. The two
                // events that follow record the cancellation while waiting for a response.
                runCatching { call.cancel() }
                emitTiming("dify_request_cancelled", requestId, "cancelled", null, startedAt)
                emitTiming(
                    "dify_request_finished",
                    requestId,
                    "cancelled",
                    null,
                    startedAt,
                    mapOf("phase" to "awaiting_response")
                )
            }
            // The endpoint path reported is the constant, which matches the request path because
            // endpointFromOrigin always resolves to it.
            emitTiming(
                "dify_http_request_enqueued",
                requestId,
                "started",
                null,
                startedAt,
                requestDetails + mapOf("endpointPath" to EXECUTE_PATH)
            )
            try {
                call.enqueue(object : Callback {
                    override fun onFailure(call: Call, exception: IOException) {
                        // Both failure events are emitted before the isActive check, so they are
                        // reported even after cancellation.
                        emitTiming(
                            "dify_http_failed",
                            requestId,
                            "failed",
                            errorSummary(exception),
                            startedAt,
                            mapOf(
                                "exceptionClass" to exception::class.java.simpleName,
                                "responseCode" to "unknown"
                            )
                        )
                        emitTiming(
                            "dify_request_finished",
                            requestId,
                            "failed",
                            errorSummary(exception),
                            startedAt,
                            mapOf(
                                "phase" to "transport",
                                "exceptionClass" to exception::class.java.simpleName
                            )
                        )
                        if (!continuation.isActive) return
                        // Maps the transport exception to a message and errorCode.
                        // SocketTimeoutException is itself an InterruptedIOException, so both give
                        // "network_timeout". A DNS failure gives "network_unreachable".
                        val (msg, errorCode) = when (exception) {
                            is SocketTimeoutException, is InterruptedIOException ->
                                "生成助手回复失败：请求服务超时（${READ_TIMEOUT_SECONDS} 秒内未收到响应）" to "network_timeout"
                            is UnknownHostException ->
                                "生成助手回复失败：无法连接服务（域名解析失败，请检查网络）" to "network_unreachable"
                            is ConnectException ->
                                "生成助手回复失败：无法连接服务（连接被拒绝或网络不可达）" to "network_unreachable"
                            is SSLException ->
                                "生成助手回复失败：安全连接失败" to "network_ssl_error"
                            else ->
                                "生成助手回复失败：网络请求失败，请稍后重试" to "network_error"
                        }
                        continuation.resumeWithException(
                            CommunicationAssistantException(
                                msg,
                                cause = exception,
                                errorCode = errorCode,
                                phase = EXECUTION_PHASE
                            )
                        )
                    }
                    override fun onResponse(call: Call, response: Response) {
                        response.use {
                            if (!continuation.isActive) return
                            // Recorded as soon as headers arrive. The content length is -1 when
                            // the server gives none or there is no body.
                            emitTiming(
                                "dify_http_response_headers_received",
                                requestId,
                                if (response.isSuccessful) "success" else "failed",
                                null,
                                startedAt,
                                mapOf(
                                    "httpCode" to response.code.toString(),
                                    "contentType" to (response.header("Content-Type") ?: "unknown"),
                                    "reportedContentLength" to (
                                        response.body?.contentLength() ?: -1L
                                        ).toString()
                                )
                            )
                            val bodyStartedAt = SystemClock.elapsedRealtime()
                            emitTiming(
                                "dify_response_body_read_started",
                                requestId,
                                "started",
                                null,
                                startedAt
                            )
                            // The body is read in chunks of up to 8 KiB into a buffer, counting
                            // bytes and reads. For example, a 20,480-byte body read in full chunks
                            // gives 3 chunks of 8,192, 8,192 and 4,096; shorter reads raise the
                            // count.
                            val bodyRead = runCatching {
                                val body = response.body
                                val source = body?.source()
                                var bodyTotalBytes = 0L
                                var bodyChunkCount = 0
                                var firstChunkBytes = 0L
                                var firstChunkElapsedMs: Long? = null
                                val collectedBody = Buffer()
                                if (source != null) {
                                    while (true) {
                                        val readBytes = source.read(collectedBody, RESPONSE_READ_CHUNK_BYTES)
                                        if (readBytes == -1L) break
                                        // A zero-byte read is skipped, so it counts as neither the
                                        // first chunk nor a chunk.
                                        if (readBytes == 0L) continue
                                        if (firstChunkElapsedMs == null) {
                                            firstChunkBytes = readBytes
                                            // The first-chunk time is measured from the request
                                            // start. The event's bodyReadElapsedMs is measured
                                            // from the start of the body read.
                                            firstChunkElapsedMs = SystemClock.elapsedRealtime() - startedAt
                                            emitTiming(
                                                "dify_response_first_chunk_received",
                                                requestId,
                                                "success",
                                                null,
                                                startedAt,
                                                mapOf(
                                                    "chunkBytes" to readBytes.toString(),
                                                    "bodyReadElapsedMs" to (
                                                        SystemClock.elapsedRealtime() - bodyStartedAt
                                                        ).coerceAtLeast(0L).toString()
                                                )
                                            )
                                        }
                                        bodyTotalBytes += readBytes
                                        bodyChunkCount += 1
                                    }
                                }
                                // The text is decoded once, after all bytes are collected, so
                                // UTF-8 sequences split across reads still decode correctly.
                                BodyReadResult(
                                    text = collectedBody.readString(Charsets.UTF_8),
                                    bytes = bodyTotalBytes,
                                    chunks = bodyChunkCount,
                                    firstChunkBytes = firstChunkBytes,
                                    firstChunkElapsedMs = firstChunkElapsedMs
                                )
                            }
                            // On a read error, two failure events are emitted and the raw
                            // exception is resumed unwrapped. The return skips parsing.
                            val raw = bodyRead.getOrElse { exception ->
                                emitTiming(
                                    "dify_response_body_read_failed",
                                    requestId,
                                    "failed",
                                    errorSummary(exception),
                                    startedAt,
                                    mapOf("exceptionClass" to exception::class.java.simpleName)
                                )
                                emitTiming(
                                    "dify_request_finished",
                                    requestId,
                                    "failed",
                                    errorSummary(exception),
                                    startedAt,
                                    mapOf("httpCode" to response.code.toString())
                                )
                                continuation.resumeWithException(exception)
                                return
                            }
                            emitTiming(
                                "dify_response_body_read_completed",
                                requestId,
                                "success",
                                null,
                                startedAt,
                                mapOf(
                                    "bodyBytes" to raw.bytes.toString(),
                                    "bodyChars" to raw.text.length.toString(),
                                    "bodyChunks" to raw.chunks.toString(),
                                    "firstChunkBytes" to raw.firstChunkBytes.toString(),
                                    "firstChunkElapsedMs" to (raw.firstChunkElapsedMs ?: -1L).toString(),
                                    "bodyReadElapsedMs" to (
                                        SystemClock.elapsedRealtime() - bodyStartedAt
                                        ).coerceAtLeast(0L).toString()
                                )
                            )
                            val parseStartedAt = SystemClock.elapsedRealtime()
                            emitTiming(
                                "dify_response_parse_started",
                                requestId,
                                "started",
                                null,
                                startedAt
                            )
                            val result = runCatching {
                                if (response.isSuccessful) {
                                    // On success, a body that is not a JSON object throws a
                                    // parsing exception before parseResponse runs, and it is
                                    // reported as a parse failure.
                                    val envelope = JSON.parseToJsonElement(raw.text).jsonObject
                                    parseResponse(normalizeResponse(envelope).toString())
                                } else {
                                    // An error body is decrypted when it is a JSON object, so the
                                    // error fields inside "data" are readable. Otherwise the raw
                                    // text goes to parseError.
                                    val errEnvelope = runCatching {
                                        JSON.parseToJsonElement(raw.text).jsonObject
                                    }.getOrNull()
                                    val body = errEnvelope?.let {
                                        normalizeResponse(it).toString()
                                    } ?: raw.text
                                    throw parseError(response.code, body)
                                }
                            }
                            // Only sizes and presence flags of the answer fields are reported, not
                            // their contents.
                            result.onSuccess { answer ->
                                emitTiming(
                                    "dify_response_parse_completed",
                                    requestId,
                                    "success",
                                    null,
                                    startedAt,
                                    mapOf(
                                        "parseElapsedMs" to (
                                            SystemClock.elapsedRealtime() - parseStartedAt
                                            ).coerceAtLeast(0L).toString(),
                                        "answerChars" to answer.answer.length.toString(),
                                        "profilePresent" to (!answer.profile.isNullOrBlank()).toString(),
                                        "conversationIdPresent" to (
                                            !answer.conversationId.isNullOrBlank()
                                            ).toString(),
                                        "workflowRunIdPresent" to (
                                            !answer.workflowRunId.isNullOrBlank()
                                            ).toString(),
                                        "taskIdPresent" to (!answer.taskId.isNullOrBlank()).toString()
                                    )
                                )
                                emitTiming(
                                    "dify_request_finished",
                                    requestId,
                                    "success",
                                    null,
                                    startedAt,
                                    mapOf("httpCode" to response.code.toString())
                                )
                                continuation.resume(answer)
                            }.onFailure {
                                emitTiming(
                                    "dify_response_parse_failed",
                                    requestId,
                                    "failed",
                                    errorSummary(it),
                                    startedAt,
                                    mapOf(
                                        "parseElapsedMs" to (
                                            SystemClock.elapsedRealtime() - parseStartedAt
                                            ).coerceAtLeast(0L).toString(),
                                        "exceptionClass" to it::class.java.simpleName,
                                        "httpCode" to response.code.toString()
                                    )
                                )
                                emitTiming(
                                    "dify_request_finished",
                                    requestId,
                                    "failed",
                                    errorSummary(it),
                                    startedAt,
                                    mapOf("httpCode" to response.code.toString())
                                )
                                continuation.resumeWithException(it)
                            }
                        }
                    }
                })
            } catch (error: Throwable) {
                emitTiming(
                    "dify_http_enqueue_failed",
                    requestId,
                    "failed",
                    errorSummary(error),
                    startedAt,
                    mapOf("exceptionClass" to error::class.java.simpleName)
                )
                emitTiming(
                    "dify_request_finished",
                    requestId,
                    "failed",
                    errorSummary(error),
                    startedAt,
                    mapOf("phase" to "enqueue")
                )
                if (continuation.isActive) continuation.resumeWithException(error)
            }
        }
    }

    // The query is taken from inputs["query"], and an absent or JSON-null value becomes "". The
    // key also stays inside inputs.
    suspend fun execute(inputs: JsonObject, requestId: String): CommunicationAssistantResponse =
        execute(query = inputs["query"]?.jsonPrimitive?.contentOrNull.orEmpty(), inputs = inputs, requestId = requestId)

    // Any exception from the listener is swallowed, so reporting never changes the outcome of a
    // request. Elapsed time is clamped to at least 0 and the error text is cut to 240 characters;
    // details are passed through uncut.
    private fun emitTiming(
        event: String,
        requestId: String,
        status: String? = null,
        error: String? = null,
        startedAtMs: Long,
        details: Map<String, String> = emptyMap()
    ) {
        runCatching {
            timingListener?.onTiming(
                CommunicationAssistantTimingEvent(
                    event = event,
                    requestId = requestId,
                    status = status,
                    error = error?.take(MAX_DETAIL_VALUE_LENGTH),
                    elapsedMs = (SystemClock.elapsedRealtime() - startedAtMs).coerceAtLeast(0L),
                    details = details
                )
            )
        }
    }

    // Uses the trimmed message, cut to 240 characters, and falls back to the exception's simple
    // class name when the message is null or blank.
    private fun errorSummary(error: Throwable): String =
        error.message?.trim()?.takeIf { it.isNotEmpty() }?.take(MAX_DETAIL_VALUE_LENGTH)
            ?: error::class.java.simpleName

    // Only an object under "data" is decrypted. A missing key, "data": null or a primitive returns
    // the envelope unchanged. Other keys are copied as they are, and "data" is replaced.
    private fun normalizeResponse(envelope: JsonObject): JsonObject {
        val data = envelope["data"] as? JsonObject ?: return envelope
        // Runs on whichever thread calls normalizeResponse. In both request paths that is OkHttp's
        // callback thread.
        val plainData = encryptionClient.decryptResponse(data)
        return buildJsonObject {
            envelope.forEach { (key, value) -> put(key, value) }
            put("data", plainData)
        }
    }

    // Release builds accept only https endpoints. A wss origin passes because endpointFromOrigin
    // maps it to https, while http or ws origins throw IllegalArgumentException. Debug builds
    // accept all four schemes.
    private fun endpoint(origin: String): String =
        endpointFromOrigin(origin).also {
            require(BuildConfig.DEBUG || it.startsWith("https://")) {
                "Release communication assistant requires a secure endpoint"
            }
        }

    // Carries what the body read measured from the raw bytes into the timing details.
    // firstChunkElapsedMs stays null when no bytes were read.
    private data class BodyReadResult(
        val text: String,
        val bytes: Long,
        val chunks: Int,
        val firstChunkBytes: Long,
        val firstChunkElapsedMs: Long?
    )

    companion object {
        internal const val EXECUTE_PATH = "/zanbao/mobile/communication-assistant/execute.json"
        private const val EXECUTION_PHASE = "生成助手回复"
        /**
         * Used both as OkHttp's read timeout and in the timeout message shown to users.
         */
        private const val READ_TIMEOUT_SECONDS = 30L
        /**
         * Used as OkHttp's call timeout, which limits the whole call, including the body read.
         */
        private const val REQUEST_TIMEOUT_SECONDS = 45L
        private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
        private const val QA_HOST = "test-gateway.example"
        private const val QA_HOST_IPV4 = "203.0.113.10"
        private const val RESPONSE_READ_CHUNK_BYTES = 8L * 1024
        /**
         * Caps error text and key lists in timing events at 240 characters.
         */
        private const val MAX_DETAIL_VALUE_LENGTH = 240
        internal const val DEFAULT_QUERY_TYPE = "2"
        internal const val WORKFLOW_TYPE_TEXT_CHAT = "text_chat"
        internal const val MAX_WORKFLOW_QUERY_LENGTH = 4999
        internal fun endpointFromOrigin(origin: String): String {
            val trimmed = origin.trim()
            // An empty or whitespace-only origin throws IllegalArgumentException.
            require(trimmed.isNotEmpty()) { "Communication assistant endpoint is not configured" }
            val httpOrigin = when {
                trimmed.startsWith("https://") || trimmed.startsWith("http://") -> trimmed
                trimmed.startsWith("wss://") -> "https://" + trimmed.removePrefix("wss://")
                trimmed.startsWith("ws://") -> "http://" + trimmed.removePrefix("ws://")
                else -> throw IllegalArgumentException(
                    "Communication assistant endpoint must use http, https, ws or wss"
                )
            }
            val uri = URI(httpOrigin)
            require(uri.rawAuthority?.isNotBlank() == true) {
                "Communication assistant endpoint host is missing"
            }
            // Resolving the relative path against the root gives exactly EXECUTE_PATH on that
            // authority.
            return URI("${uri.scheme}://${uri.rawAuthority}/")
                .resolve(EXECUTE_PATH.removePrefix("/"))
                .toString()
        }

        /**
         * Accepts the whole envelope text and checks it in order: JSON object, then integer code,
         * then code 0, then a "data" object, then a non-blank answer. Each failed check throws a
         * CommunicationAssistantException.
         */
        internal fun parseResponse(body: String): CommunicationAssistantResponse {
            val response = try {
                JSON.parseToJsonElement(body).jsonObject
            } catch (error: Throwable) {
                throw CommunicationAssistantException(
                    "生成助手回复失败：服务响应格式错误",
                    cause = error,
                    errorCode = "invalid_response",
                    phase = EXECUTION_PHASE
                )
            }
            val code = response["code"]?.jsonPrimitive?.intOrNull
                ?: throw CommunicationAssistantException(
                    "生成助手回复失败：服务响应缺少状态码",
                    errorCode = "invalid_response",
                    phase = EXECUTION_PHASE
                )
            // A non-zero code is turned into an error from the envelope's fields, with the code as
            // the fallback status.
            if (code != 0) throw parseEnvelopeError(response, code, EXECUTION_PHASE)
            val data = response["data"]?.jsonObject
                ?: throw CommunicationAssistantException(
                    "生成助手回复失败：服务响应缺少 data",
                    httpCode = code,
                    errorCode = "invalid_response",
                    phase = EXECUTION_PHASE
                )
            val outputs = data["outputs"] as? JsonObject
            // The first key present wins, even if its value is blank; a blank value then fails as
            // empty_answer instead of falling through to the next key. Non-string values are kept
            // as JSON text. For example, "answer": "  hi " gives "hi".
            val answer = (data["answer"] ?: data["output"] ?: outputs?.get("output") ?: outputs?.get("answer"))
                ?.let { if (it is JsonPrimitive) it.contentOrNull else it.toString() }
                ?.trim()
                ?.takeIf { it.isNotEmpty() }
                ?: throw CommunicationAssistantException(
                    "生成助手回复失败：助手返回为空",
                    httpCode = code,
                    errorCode = "empty_answer",
                    phase = EXECUTION_PHASE
                )
            // profile follows the same first-present rule across six keys. elapsedMs defaults to 0
            // when missing or not a number.
            return CommunicationAssistantResponse(
                answer = answer,
                profile = (data["profile"] ?: data["customerProfile"] ?: data["customer_profile"]
                    ?: outputs?.get("profile") ?: outputs?.get("customerProfile") ?: outputs?.get("customer_profile"))
                    ?.let { if (it is JsonPrimitive) it.contentOrNull else it.toString() }
                    ?.trim()
                    ?.takeIf { it.isNotEmpty() },
                conversationId = string(data, "conversationId", "conversation_id")?.takeIf { it.isNotEmpty() },
                messageId = string(data, "messageId", "message_id")?.takeIf { it.isNotEmpty() },
                workflowRunId = string(data, "workflowRunId", "workflow_run_id")?.takeIf { it.isNotEmpty() },
                taskId = string(data, "taskId", "task_id")?.takeIf { it.isNotEmpty() },
                elapsedMs = data["elapsedMs"]?.jsonPrimitive?.longOrNull ?: 0L
            )
        }

        /**
         * Returns the first key whose value is a primitive with content. JSON null or object
         * values are skipped in favour of the next name.
         */
        private fun string(data: JsonObject, vararg names: String): String? =
            names.firstNotNullOfOrNull { name -> (data[name] as? JsonPrimitive)?.contentOrNull }

        /**
         * "message" takes priority over "msg". A missing or blank value gives the default
         * user-facing text, so the result is never blank.
         */
        private fun responseMessage(response: JsonObject): String {
            val msg = response["message"] ?: response["msg"]
            return msg?.jsonPrimitive?.contentOrNull?.trim().orEmpty()
                .ifBlank { "请求失败，请稍后重试" }
        }

        /**
         * A body that is not a JSON object gives an invalid_response error carrying the HTTP code.
         * Otherwise the envelope decides the error.
         */
        private fun parseError(httpCode: Int, body: String): CommunicationAssistantException {
            val response = runCatching { JSON.parseToJsonElement(body).jsonObject }.getOrElse {
                return CommunicationAssistantException(
                    "生成助手回复失败：服务响应格式错误（HTTP $httpCode）",
                    httpCode = httpCode,
                    errorCode = "invalid_response",
                    phase = EXECUTION_PHASE
                )
            }
            return parseEnvelopeError(response, httpCode, EXECUTION_PHASE)
        }

        /**
         * errorCode is read from "data" first, then from the top level. The detail text comes only
         * from "data". The envelope's integer "code", when present, overrides the fallback status.
         */
        private fun parseEnvelopeError(
            response: JsonObject,
            fallbackStatusCode: Int,
            phase: String
        ): CommunicationAssistantException {
            val data = response["data"] as? JsonObject
            val errorCode = data?.let { string(it, "errorCode", "error_code") }
                ?: string(response, "errorCode", "error_code")
            val detail = data?.let { string(it, "errorMessage", "error_message", "detail", "message") }
            val trimmedDetail = detail?.trim()?.takeIf { it.isNotEmpty() }
            val statusCode = response["code"]?.jsonPrimitive?.intOrNull ?: fallbackStatusCode
            // Known codes map to fixed reasons, some of which append the detail text. Null and
            // unknown codes use the detail, then the message unless it is "invalid request" in any
            // case. Since responseMessage is never blank, the generic reason is reached only for
            // that message.
            val reason = when (errorCode) {
                "dify_request_failed" -> trimmedDetail?.let { "Dify 工作流调用失败：$it" } ?: "Dify 工作流调用失败"
                "dify_timeout" -> trimmedDetail?.let { "Dify 处理超时：$it" } ?: "Dify 处理超时"
                "dify_config_missing" -> "Dify 服务未配置"
                "empty_answer" -> "助手返回为空，请检查 Dify 结束节点输出"
                "dify_response_incomplete" -> trimmedDetail ?: "Dify 已执行，但返回结果字段不完整，请检查工作流输出映射"
                "invalid_query" -> "待回复消息无效"
                "invalid_inputs" -> "请求参数无效"
                "invalid_conversation_id" -> "会话已失效，请重新打开助手"
                "unsupported_file" -> "当前接口不支持文件知识库"
                "rate_limited" -> "请求过于频繁，请稍后再试"
                "network_error" -> "网络请求失败"
                "network_timeout" -> "网络请求超时，请稍后重试"
                "network_unreachable" -> "无法连接服务，请检查网络后重试"
                "network_ssl_error" -> "安全连接失败，请稍后重试"
                "invalid_response" -> "服务响应格式错误，请检查服务版本"
                null -> trimmedDetail
                    ?: responseMessage(response).takeUnless { it.equals("invalid request", true) }
                    ?: "服务请求失败"
                else -> trimmedDetail ?: responseMessage(response).takeUnless { it.equals("invalid request", true) } ?: "服务请求失败"
            }
            // For example, {"code":429,"data":{"error_code":"rate_limited"}} gives the phase
            // prefix, the fixed reason, the suffix "（rate_limited）" and 429 as the constructor's
            // second argument.
            val codeSuffix = errorCode?.trim()?.takeIf { it.isNotEmpty() }?.let { "（$it）" }.orEmpty()
            return CommunicationAssistantException("${phase}失败：$reason$codeSuffix", statusCode, errorCode = errorCode, phase = phase)
        }

        /**
         * Only a code of exactly 0 is accepted, so a missing code fails too. A body that is not
         * JSON throws the parser's exception unwrapped.
         */
        internal fun parseScreenshotUpload(body: String): String {
            val response = JSON.parseToJsonElement(body).jsonObject
            if (response["code"]?.jsonPrimitive?.intOrNull != 0) {
                throw CommunicationAssistantException("图片上传服务不可用，请稍后重试或切换火山 OCR")
            }
            // The id must be 1 to 128 letters, digits, underscores or hyphens. Anything else, or a
            // missing id, throws.
            val id = response["data"]?.jsonObject?.get("uploadFileId")
                ?.jsonPrimitive
                ?.contentOrNull
                ?.takeIf { it.matches(Regex("[A-Za-z0-9_-]{1,128}")) }
                ?: throw CommunicationAssistantException("图片上传结果无效，请重试")
            return id
        }

        private val JSON = Json { ignoreUnknownKeys = true }

        /**
         * Sets timeouts only on the client this class builds. A supplied client keeps its own
         * settings.
         */
        private fun defaultClient(endpoint: String): OkHttpClient {
            val builder = OkHttpClient.Builder()
                .callTimeout(REQUEST_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .readTimeout(READ_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            // The DNS override is installed only in debug builds, and only when the endpoint's
            // host equals QA_HOST. Other builds and hosts use the default resolver.
            if (BuildConfig.DEBUG && URI(endpoint).host == QA_HOST) {
                // Debug builds resolve the QA host to a fixed address
                builder.dns(object : Dns {
                    override fun lookup(hostname: String): List<InetAddress> =
                        if (hostname == QA_HOST) {
                            listOf(InetAddress.getByName(QA_HOST_IPV4))
                        } else {
                            // Any other host goes to the system resolver, so a debug client can
                            // still reach other hosts normally.
                            Dns.SYSTEM.lookup(hostname)
                        }
                })
            }
            return builder.build()
        }

    }
}
