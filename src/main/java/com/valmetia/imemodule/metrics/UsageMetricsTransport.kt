/*
 * Sends daily usage counters as one JSON POST to a fixed report path built from a configured
 * origin, and reports the result through a Boolean callback. The constructor resolves the endpoint
 * once. Each send builds the payload, queues the call without blocking, and calls complete once on
 * whichever path it takes. True is reported only for an HTTP success, a body of at most 4096
 * bytes, and a reply whose code is 0 with data.accepted true.
 */
package com.valmetia.imemodule.metrics

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

class UsageMetricsTransport(
    origin: String,
    private val buildType: String,
    private val appVersion: String,
    private val client: OkHttpClient = OkHttpClient.Builder()
        .callTimeout(12, TimeUnit.SECONDS)
        .connectTimeout(5, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .build(),
) {
    /**
     * This is null when the origin is unusable, and then every send fails at once without touching
     * the network.
     */
    private val endpoint = endpoint(origin)

    fun send(
        state: UsageMetricsState,
        rows: List<DailyUsageCounters>,
        complete: (Boolean) -> Unit,
    ) {
        // With no endpoint, complete(false) runs at once on the caller's thread rather than on an
        // OkHttp thread.
        val url = endpoint ?: return complete(false)
        val body = payload(state, rows, buildType, appVersion)
            .toString()
            .toRequestBody("application/json; charset=utf-8".toMediaType())
        val request = Request.Builder()
            .url(url)
            .post(body)
            .header("x-platform", "Android")
            .build()

        // Both callbacks run on OkHttp's dispatcher threads, so complete may be invoked off the
        // caller's thread.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                complete(false)
            }

            override fun onResponse(call: Call, response: Response) {
                // runCatching turns any read or parse exception into false, and use closes the
                // response on every path.
                val ok = runCatching {
                    response.use {
                        if (!it.isSuccessful) return@use false
                        val source = it.body?.source() ?: return@use false
                        // Responses larger than 4096 bytes are rejected.
                        !source.request(4097) && accepted(source.readUtf8())
                    }
                }.getOrDefault(false)
                complete(ok)
            }
        })
    }

    companion object {
        fun endpoint(origin: String): HttpUrl? {
            // A websocket origin maps to the matching https endpoint.
            val normalized = origin.replaceFirst(Regex("^wss://"), "https://")
            val url = normalized.toHttpUrlOrNull() ?: return null
            // This rejects non-https schemes such as http or ws, and any URL carrying a username
            // or password.
            if (url.scheme != "https" || url.username.isNotEmpty() || url.password.isNotEmpty()) return null
            return url.newBuilder()
                .encodedPath("/zanbao/usage-metrics/report.json")
                .query(null)
                .fragment(null)
                .build()
        }

        /**
         * Malformed JSON or a non-object root yields false. For example,
         * {"code":0,"data":{"accepted":true}} gives true, while a missing data object gives false.
         */
        fun accepted(body: String): Boolean = runCatching {
            val root = Json.parseToJsonElement(body).jsonObject
            root["code"]?.jsonPrimitive?.intOrNull == 0 &&
                root["data"]?.jsonObject?.get("accepted")?.jsonPrimitive?.booleanOrNull == true
        }.getOrDefault(false)

        fun payload(
            state: UsageMetricsState,
            rows: List<DailyUsageCounters>,
            type: String,
            version: String,
        ): JsonObject = buildJsonObject {
            put("schemaVersion", 1)
            put("source", "android")
            put("anonymousId", state.anonymousId)
            put("activationDay", state.activationDay)
            put("buildType", type)
            put("appVersion", version)
            // encodeDefaults keeps fields that hold their default values in each snapshot. Parsing
            // the text back embeds the rows as a JSON array, not as a quoted string.
            put("snapshots", Json.parseToJsonElement(Json { encodeDefaults = true }.encodeToString(rows)))
        }
    }
}
