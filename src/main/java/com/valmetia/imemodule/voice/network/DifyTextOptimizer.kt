/*
 * Turns recognized voice text into an optimized answer by posting it, encrypted, to an HTTP
 * optimize endpoint and decrypting the reply. optimize first makes sure the encryption client has
 * its config and encrypts the JSON body on the IO dispatcher. It then sends the body with an
 * OkHttp async call bridged into a cancellable coroutine. normalizeResponse decrypts the reply
 * envelope's data object before parseResponse checks the code and pulls out the answer. The HTTP
 * and encryption clients are created lazily on first use and shared by all later calls, and the
 * companion derives the endpoint from a configured origin.
 */
package com.valmetia.imemodule.voice.network

import com.valmetia.imemodule.BuildConfig
import com.valmetia.imemodule.network.YouzanEncryptionClient
import java.io.IOException
import java.net.InetAddress
import java.net.URI
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Dns
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

internal class DifyTextOptimizer(
    private val endpointProvider: () -> String,
    private val tokenProvider: () -> String? = { null },
    private val userNameProvider: () -> String = { DEFAULT_USER_NAME },
    private val suppliedClient: OkHttpClient? = null,
) : VoiceTextOptimizer {
    // Built once on first use. When no client is supplied, the endpoint read at that moment
    // decides the DNS setup, so later endpoint changes don't rebuild it.
    private val client by lazy { suppliedClient ?: defaultClient(endpointProvider()) }
    // Shares the same HTTP client and gets only the scheme and authority of the current endpoint
    // as its origin.
    internal val encryptionClient by lazy {
        YouzanEncryptionClient(
            { originFromEndpoint(endpointProvider()) },
            client,
        )
    }

    override suspend fun optimize(request: VoiceTextOptimizationRequest): String {
        val body = withContext(Dispatchers.IO) {
            // Config must be ready before encrypting. A false result fails the whole optimize call
            // with IOException before any request is sent.
            if (!encryptionClient.ensureConfig()) {
                throw IOException("Dify encryption config unavailable")
            }
            // An unsupported queryType raises IllegalArgumentException from buildRequestBody here,
            // also before any network call.
            encryptionClient.encryptRequest(buildRequestBody(request, userNameProvider()))
        }
        return suspendCancellableCoroutine { continuation ->
            val requestBuilder = Request.Builder()
                .url(endpointProvider())
                .header("x-platform", "Android")
                .post(body.toString().toRequestBody(JSON_MEDIA_TYPE))
            // A null, empty or whitespace-only token sends no Authorization header; otherwise the
            // trimmed token is used.
            tokenProvider()?.trim()?.takeIf(String::isNotEmpty)?.let { token ->
                requestBuilder.header("Authorization", "Bearer $token")
            }
            val call = client.newCall(requestBuilder.build())
            // Cancelling the coroutine cancels the HTTP call, which then reports onFailure; the
            // isActive check there keeps a cancelled continuation from being resumed.
            continuation.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, exception: IOException) {
                    if (continuation.isActive) continuation.resumeWithException(exception)
                }

                override fun onResponse(call: Call, response: Response) {
                    // use closes the response on every path, including the early return when the
                    // coroutine is no longer active.
                    response.use {
                        if (!continuation.isActive) return
                        // Any failure here, whether an HTTP status, invalid JSON, a non-object
                        // data field or a rejected code, is captured and delivered to the caller
                        // as the coroutine's exception.
                        val result = runCatching {
                            if (!response.isSuccessful) throw IOException("Dify optimize failed: HTTP ${response.code}")
                            val envelope = JSON.parseToJsonElement(response.body?.string().orEmpty()).jsonObject
                            parseResponse(normalizeResponse(envelope).toString())
                        }
                        continuation.resumeWith(result)
                    }
                }
            })
        }
    }

    // An envelope without data is returned unchanged. Otherwise every key is copied and data is
    // then replaced by the decrypted payload, so parseResponse sees plaintext under data.
    internal fun normalizeResponse(envelope: JsonObject): JsonObject {
        val payload = envelope["data"]?.jsonObject ?: return envelope
        return buildJsonObject {
            envelope.forEach { (key, value) -> put(key, value) }
            put("data", encryptionClient.decryptResponse(payload))
        }
    }

    companion object {
        const val OPTIMIZE_PATH = "/zanbao/llm/dify-flow/ai-optimize.json"
        private const val DEFAULT_USER_NAME = "zanbao-android"
        /**
         * Applied as callTimeout, so it bounds the whole call, including connect, write and read.
         */
        private const val OPTIMIZE_TIMEOUT_SECONDS = 5L
        private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
        private val JSON = Json { ignoreUnknownKeys = true }
        private val SUPPORTED_QUERY_TYPES = setOf("1", "2", "5", "6")
        private const val QA_HOST = "qa.ime-service.example"
        private const val QA_HOST_IPV4 = "203.0.113.10"

        fun endpointFromOrigin(origin: String): String {
            val trimmed = origin.trim()
            require(trimmed.isNotEmpty()) { "Dify endpoint is not configured" }
            val httpOrigin = when {
                trimmed.startsWith("ws://") -> "http://" + trimmed.removePrefix("ws://")
                trimmed.startsWith("wss://") -> "https://" + trimmed.removePrefix("wss://")
                trimmed.startsWith("http://") || trimmed.startsWith("https://") -> trimmed
                else -> throw IllegalArgumentException("Dify endpoint must use http, https, ws or wss")
            }
            val uri = URI(httpOrigin)
            require(!uri.rawAuthority.isNullOrBlank()) { "Dify endpoint host is missing" }
            // Resolving the absolute OPTIMIZE_PATH drops any path, query or fragment the origin
            // carried.
            return URI("${uri.scheme}://${uri.rawAuthority}").resolve(OPTIMIZE_PATH).toString()
        }

        internal fun buildRequestBody(request: VoiceTextOptimizationRequest, userName: String = DEFAULT_USER_NAME): JsonObject {
            require(request.queryType in SUPPORTED_QUERY_TYPES) { "Unsupported Dify query type" }
            return buildJsonObject {
                put("text", request.text.trim())
                put("queryType", request.queryType)
                // A blank userName falls back to the default name.
                put("userName", userName.trim().ifEmpty { DEFAULT_USER_NAME })
            }
        }

        internal fun originFromEndpoint(endpoint: String): String {
            val uri = URI(endpoint.trim())
            require(!uri.rawAuthority.isNullOrBlank()) { "Dify endpoint host is missing" }
            return URI("${uri.scheme}://${uri.rawAuthority}").toString()
        }

        @Throws(IOException::class)
        internal fun parseResponse(body: String): String {
            val response = runCatching { JSON.parseToJsonElement(body).jsonObject }
                .getOrElse { throw IOException("Dify optimize returned invalid JSON", it) }
            // A missing or non-integer code counts as a rejection, as does any value other than 0.
            // The msg text, if any, goes into the exception.
            if (response["code"]?.jsonPrimitive?.intOrNull != 0) {
                throw IOException("Dify optimize rejected request: ${response["msg"]?.jsonPrimitive?.contentOrNull.orEmpty()}")
            }
            val answer = response["data"]?.jsonObject?.get("answer")?.jsonPrimitive?.contentOrNull.orEmpty()
            // An answer of "  ok " returns "ok"; a missing or whitespace-only answer throws.
            return answer.trim().ifEmpty { throw IOException("Dify optimize returned empty answer") }
        }

        private fun defaultClient(endpoint: String): OkHttpClient {
            val builder = OkHttpClient.Builder().callTimeout(OPTIMIZE_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            // Debug builds resolve the QA host to a fixed address.
            if (BuildConfig.DEBUG && URI(endpoint).host == QA_HOST) {
                // Only the QA host is pinned; every other name still goes through the system
                // resolver.
                builder.dns(object : Dns {
                    override fun lookup(hostname: String): List<InetAddress> = if (hostname == QA_HOST) {
                        listOf(InetAddress.getByName(QA_HOST_IPV4))
                    } else {
                        Dns.SYSTEM.lookup(hostname)
                    }
                })
            }
            return builder.build()
        }
    }
}
