/*
 * Fetches and caches a merchant's voice dictionary over HTTP. refreshIfNeeded loads the cached
 * entry for the session's phone and, unless forced, returns it if it is already complete.
 * Otherwise it asks the generate endpoint whether generation is needed, then polls the result
 * endpoint until the status is final, saving each final outcome to the cache store. execute turns
 * OkHttp's callback API into a suspending call, and the companion parsers convert JSON bodies into
 * results, throwing IOException when the response code is not zero.
 */
package com.valmetia.imemodule.voice.dictionary

import com.valmetia.imemodule.BuildConfig
import com.valmetia.imemodule.auth.AuthRepository
import com.valmetia.imemodule.auth.AuthSession
import java.io.IOException
import java.net.InetAddress
import java.net.URI
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Dns
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class MerchantVoiceDictionaryRepository(
    private val originProvider: () -> String,
    private val sessionProvider: () -> AuthSession?,
    private val cacheStore: MerchantVoiceDictionaryCacheStore,
    private val suppliedClient: OkHttpClient? = null,
    private val waitBeforePoll: suspend (Long) -> Unit = { delay(it) },
    private val maxPollCount: Int = MAX_POLL_COUNT
) {
    // Built on first request from the origin read at that moment, so the DNS override is decided
    // once and later origin changes do not rebuild the client.
    private val client: OkHttpClient by lazy {
        suppliedClient ?: defaultClient(endpoint(GENERATE_PATH))
    }

    // Returns null only when there is no session; HTTP, parse and endpoint errors are thrown to
    // the caller rather than returned.
    suspend fun refreshIfNeeded(force: Boolean = false): MerchantVoiceDictionaryCache? {
        val session = sessionProvider() ?: return null
        val cached = cacheStore.load(session.phone)
        // Failed or still-generating entries are not served from cache, so they always trigger a
        // new generate request.
        if (!force && cached?.status == MerchantVoiceDictionaryCache.STATUS_COMPLETE) return cached

        val generateResponse = execute(authenticatedGet(GENERATE_PATH, session.token))
        if (!parseGenerateResponse(generateResponse)) {
            // Storing an empty complete entry means later non-forced calls return straight from
            // cache without touching the network.
            val idle = MerchantVoiceDictionaryCache(
                session.phone,
                MerchantVoiceDictionaryCache.STATUS_COMPLETE,
                emptyList(),
                System.currentTimeMillis()
            )
            cacheStore.save(idle)
            return idle
        }

        // Poll until the server reports a final status (1 or 2) or the attempts run out.
        repeat(maxPollCount.coerceAtLeast(1)) { attempt ->
            if (attempt > 0) waitBeforePoll(POLL_INTERVAL_MS)
            val result = parseGenerateResult(
                execute(authenticatedGet(GENERATE_RESULT_PATH, session.token))
            )
            // Any other status, including the generating default for a missing status, falls
            // through to the next poll.
            if (result.status == MerchantVoiceDictionaryCache.STATUS_FAILED || result.status == MerchantVoiceDictionaryCache.STATUS_COMPLETE) {
                val generated = MerchantVoiceDictionaryCache(
                    session.phone,
                    result.status,
                    result.dictionaryNames,
                    System.currentTimeMillis(),
                    result.failureReason
                )
                cacheStore.save(generated)
                return generated
            }
        }
        // Nothing is saved when polls run out, so this returns whatever was cached before the
        // call, which may be null or stale.
        return cacheStore.load(session.phone)
    }

    private fun authenticatedGet(path: String, token: String): Request =
        Request.Builder()
            .url(endpoint(path))
            .header(AUTHORIZATION_HEADER, token.asBearerToken())
            .get()
            .build()

    private fun endpoint(path: String): String {
        val endpoint = endpointFromOrigin(originProvider(), path)
        // In release builds a non-https origin makes require throw IllegalArgumentException, both
        // here and when the lazy client is first built.
        require(BuildConfig.DEBUG || endpoint.startsWith("https://")) {
            "Release merchant dictionary requests require a secure endpoint"
        }
        return endpoint
    }

    private suspend fun execute(request: Request): String =
        suspendCancellableCoroutine { continuation ->
            val call = client.newCall(request)
            // Cancelling the coroutine cancels the HTTP call; any late callback then sees an
            // inactive continuation and is ignored.
            continuation.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, exception: IOException) {
                    if (continuation.isActive) continuation.resumeWithException(exception)
                }

                override fun onResponse(call: Call, response: Response) {
                    // use closes the response on every path, including the early return.
                    response.use {
                        if (!continuation.isActive) return
                        val body = it.body?.string().orEmpty()
                        // A non-2xx status becomes an IOException carrying the HTTP code, and the
                        // body is discarded.
                        if (!it.isSuccessful) {
                            continuation.resumeWithException(
                                IOException("商家词典请求失败：HTTP ${it.code}")
                            )
                        } else {
                            continuation.resume(body)
                        }
                    }
                }
            })
        }

    data class GenerateResult(
        val status: Int,
        val dictionaryNames: List<String>,
        val failureReason: String?
    )

    private fun String.asBearerToken(): String {
        val value = trim()
        /**
         * Example: " abc " becomes "Bearer abc", while "bearer xyz" is kept unchanged.
         */
        return if (value.startsWith("Bearer ", ignoreCase = true)) value else "Bearer $value"
    }

    companion object {
        private const val GENERATE_PATH = "/zanbao/dict/generate"
        private const val GENERATE_RESULT_PATH = "/zanbao/dict/generate-result"
        private const val AUTHORIZATION_HEADER = "Authorization"
        private const val POLL_INTERVAL_MS = 3_000L
        private const val MAX_POLL_COUNT = 40
        private const val REQUEST_TIMEOUT_SECONDS = 15L
        private const val QA_HOST = "qa.merchant.example"
        private const val QA_HOST_IPV4 = "203.0.113.10"

        internal fun endpointFromOrigin(origin: String, path: String): String =
            AuthRepository.endpointFromOrigin(origin, path)

        internal fun parseGenerateResponse(body: String): Boolean {
            val response = parseSuccess(body)
            val data = response["data"] as? JsonObject ?: return false
            // Only a JSON boolean true starts generation; a missing field, a string or a null all
            // count as no generation needed.
            return ((data["isNeedGenerate"] as? JsonPrimitive)?.booleanOrNull) == true
        }

        internal fun parseGenerateResult(body: String): GenerateResult {
            val response = parseSuccess(body)
            // A missing data object is treated as empty, so every field below falls back to its
            // default.
            val data = response["data"] as? JsonObject ?: JsonObject(emptyMap())
            val status = (data["status"] as? JsonPrimitive)?.intOrNull ?: MerchantVoiceDictionaryCache.STATUS_GENERATING
            return GenerateResult(
                status = status,
                dictionaryNames = normalizeDictionaryNames(data["dictNames"] as? JsonArray),
                failureReason = (data["failReason"] as? JsonPrimitive)?.contentOrNull?.trim()
                    ?.takeIf(String::isNotEmpty)
            )
        }

        /**
         * Any parse error, including the IOException for a non-object body thrown inside the try,
         * is rethrown as a single IOException.
         */
        private fun parseSuccess(body: String): JsonObject {
            val response = try {
                Json.parseToJsonElement(body) as? JsonObject
                    ?: throw IOException("商家词典响应格式错误")
            } catch (exception: Throwable) {
                throw IOException("商家词典响应格式错误", exception)
            }

            val code = (response["code"] as? JsonPrimitive)?.intOrNull
            // A missing or non-integer code also counts as a failure; the message comes from
            // message first, then msg, then a fixed default.
            if (code != 0) {
                val message = ((response["message"] as? JsonPrimitive)?.contentOrNull)
                    ?.takeIf { it.isNotBlank() }
                    ?: ((response["msg"] as? JsonPrimitive)?.contentOrNull)
                        ?.takeIf { it.isNotBlank() }
                    ?: "商家词典请求失败"
                throw IOException(message)
            }
            return response
        }

        private fun normalizeDictionaryNames(array: JsonArray?): List<String> {
            if (array == null) return emptyList()
            // The linked set drops duplicates after trimming and keeps first-seen order; for
            // example [" a", "b", "a", "", 5] gives ["a", "b", "5"], and objects, arrays and nulls
            // are skipped.
            return linkedSetOf<String>().apply {
                array.mapNotNull { (it as? JsonPrimitive)?.contentOrNull?.trim() }
                    .forEach { name ->
                        if (name.isNotEmpty()) add(name)
                    }
            }.toList()
        }

        private fun defaultClient(endpoint: String): OkHttpClient {
            // callTimeout limits the whole call, from connecting to reading the body, to 15
            // seconds.
            val builder = OkHttpClient.Builder()
                .callTimeout(REQUEST_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            // Debug builds resolve the QA host to a fixed address.
            if (BuildConfig.DEBUG && URI(endpoint).host == QA_HOST) {
                // Installed only when the endpoint host matches the QA host at build time; any
                // other hostname still uses system DNS.
                builder.dns(object : Dns {
                    override fun lookup(hostname: String) =
                        if (hostname == QA_HOST) {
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
