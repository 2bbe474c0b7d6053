/*
 * Sends one file as a multipart POST to an extract endpoint built from a caller-supplied origin,
 * and turns the JSON reply into a deduplicated list of short dictionary entries. extract builds
 * the body from the file's own write function and adds an optional bearer header. It enqueues the
 * call on a lazily built OkHttp client and resumes the coroutine from the callback. Each request
 * reads endpoint() again, but the client is fixed on first use. parseResponse is a pure companion
 * function, so it can be exercised without a network.
 */
package com.valmetia.imemodule.voice.dictionary

import com.valmetia.imemodule.BuildConfig
import com.valmetia.imemodule.auth.AuthRepository
import java.io.IOException
import java.net.InetAddress
import java.net.URI
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Dns
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okio.BufferedSink

/**
 * Uploads one file at a time to the dictionary-extract endpoint and parses
 * a data.items response. Names, paths, contents, and bearer tokens are not logged.
 */
class DictionaryFileImportClient(
    private val originProvider: () -> String,
    private val tokenProvider: () -> String?,
    private val userNameProvider: () -> String = { "zanbao-dictionary" },
    suppliedClient: OkHttpClient? = null,
) {
    // Built on the first extract; without a supplied client, the DNS override is decided from the
    // endpoint at that moment and is not re-evaluated if the origin later changes.
    private val client: OkHttpClient by lazy {
        suppliedClient ?: defaultClient(endpoint())
    }

    suspend fun extract(file: DictionaryImportFile): List<String> = suspendCancellableCoroutine { continuation ->
        val body = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart(
                "file",
                file.name,
                object : RequestBody() {
                    override fun contentType() = file.mimeType?.toMediaTypeOrNull()
                    // The declared length comes from sizeBytes, so the file's write function must
                    // emit exactly that many bytes or the body will not match its header.
                    override fun contentLength() = file.sizeBytes
                    override fun writeTo(sink: BufferedSink) = file.writeTo(sink)
                }
            )
            .addFormDataPart("userName", userNameProvider().trim().ifEmpty { "zanbao-dictionary" })
            .build()
        val builder = Request.Builder()
            .url(endpoint())
            .header("x-platform", "Android")
            .post(body)
        // A null or whitespace-only token sends no Authorization header; a token already prefixed
        // "Bearer " in any case is used as is, otherwise "abc" becomes "Bearer abc".
        tokenProvider()?.trim()?.takeIf { it.isNotEmpty() }?.let { token ->
            builder.header(
                "Authorization",
                if (token.startsWith("Bearer ", ignoreCase = true)) token else "Bearer $token"
            )
        }
        val call = client.newCall(builder.build())
        // Registered before enqueue, so cancelling the coroutine also aborts the in-flight HTTP
        // call.
        continuation.invokeOnCancellation { call.cancel() }
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, error: IOException) {
                // The isActive check keeps a late failure from resuming a continuation that was
                // already cancelled.
                if (continuation.isActive) continuation.resumeWithException(error)
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response on every path, including the early return when the
                // coroutine is no longer active.
                response.use {
                    if (!continuation.isActive) return
                    // runCatching routes HTTP errors and parse failures into the continuation
                    // instead of throwing on OkHttp's callback thread.
                    continuation.resumeWith(runCatching {
                        val text = it.body?.string().orEmpty()
                        if (!it.isSuccessful) throw IOException("词库提取失败：HTTP ${it.code}")
                        parseResponse(text)
                    })
                }
            }
        })
    }

    private fun endpoint(): String {
        val endpoint = endpointFromOrigin(originProvider())
        // Outside debug builds a non-https endpoint throws IllegalArgumentException, which reaches
        // the caller of extract before any request is sent.
        if (!BuildConfig.DEBUG) {
            require(endpoint.startsWith("https://")) { "Release dictionary import requires a secure endpoint" }
        }
        return endpoint
    }

    companion object {
        const val EXTRACT_PATH = "/zanbao/llm/dify-flow/dictionary-extract.json"
        const val MAX_FILE_COUNT = 10
        /**
         * 20 × 1024 × 1024 = 20,971,520 bytes.
         */
        const val MAX_FILE_SIZE_BYTES = 20L * 1024 * 1024
        val ACCEPTED_EXTENSIONS = setOf("xlsx", "xls", "csv", "docx", "pdf", "txt", "md")
        private const val REQUEST_TIMEOUT_SECONDS = 60L
        private const val QA_HOST = "qa-host.example"
        private const val QA_HOST_IPV4 = "203.0.113.10"
        /**
         * Counted in code points, so a surrogate-pair character counts once toward the nine.
         */
        private const val MAX_EXTRACTED_CODE_POINTS = 9
        private val JSON = Json { ignoreUnknownKeys = true }

        fun endpointFromOrigin(origin: String): String =
            AuthRepository.endpointFromOrigin(origin, EXTRACT_PATH)

        /**
         * Takes the text after the last dot in lower case, e.g. "Words.CSV" gives "csv".
         */
        fun extensionOf(fileName: String): String = fileName.substringAfterLast('.', "").lowercase()

        internal fun parseResponse(body: String): List<String> {
            // Malformed JSON and a top-level value that is not an object both end in the same
            // format IOException.
            val root = runCatching { JSON.parseToJsonElement(body) as? JsonObject }.getOrNull()
                ?: throw IOException("词库提取响应格式错误")
            // A missing or non-integer code fails just like a nonzero one; a non-blank msg becomes
            // the exception message.
            if ((root["code"] as? JsonPrimitive)?.intOrNull != 0) {
                val message = (root["msg"] as? JsonPrimitive)?.contentOrNull?.trim().orEmpty()
                throw IOException(message.ifBlank { "词库提取失败" })
            }
            val data = root["data"] as? JsonObject
            val error = (data?.get("error") as? JsonPrimitive)?.contentOrNull?.trim().orEmpty()
            // A data.error string fails the whole reply even when code is 0, while a missing data
            // or items simply yields an empty list.
            if (error.isNotEmpty()) throw IOException(error)
            val seen = LinkedHashSet<String>()
            return ((data?.get("items") as? JsonArray).orEmpty()).mapNotNull { element ->
                val raw = (element as? JsonPrimitive)?.contentOrNull.orEmpty()
                val parsed = VoiceDictionaryBatchParser.normalize(raw)
                // Spaces are dropped only when every remaining char is a CJK ideograph.
                val normalized = parsed.replace(" ", "")
                    .takeIf { it.isNotEmpty() && it.all { char -> char.code in 0x3400..0x9FFF } }
                    ?: parsed
                // Deduplication ignores case: "Apple" then "apple" keeps only the first, in its
                // own casing, and output order follows items.
                val cacheKey = normalized.lowercase()
                // seen.add is evaluated last, so empty or over-long entries never reserve a key.
                normalized.takeIf {
                    it.isNotEmpty()
                        && it.codePointCount(0, it.length) <= MAX_EXTRACTED_CODE_POINTS
                        && seen.add(cacheKey)
                }
            }
        }

        private fun defaultClient(endpoint: String): OkHttpClient {
            // callTimeout bounds the whole call, file upload included, at 60 seconds.
            val builder = OkHttpClient.Builder().callTimeout(REQUEST_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            // Debug builds resolve the QA host to a fixed address.
            if (BuildConfig.DEBUG && URI(endpoint).host == QA_HOST) {
                // Only the QA host name is pinned; every other lookup goes to the system resolver.
                builder.dns(object : Dns {
                    override fun lookup(hostname: String): List<InetAddress> =
                        if (hostname == QA_HOST) listOf(InetAddress.getByName(QA_HOST_IPV4))
                        else Dns.SYSTEM.lookup(hostname)
                })
            }
            return builder.build()
        }
    }
}
