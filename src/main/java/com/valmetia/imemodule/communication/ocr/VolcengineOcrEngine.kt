package com.valmetia.imemodule.communication.ocr

import android.graphics.Bitmap
import android.graphics.Rect
import android.os.SystemClock
import android.util.Base64
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.TimeUnit
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * 火山引擎通用文字识别，经服务端 OCR 网关转发（会话 token）；调试包配置了 AK/SK 时直接签名访问。
 * 请求：POST {baseUrl}/ocr/v1/general，JSON {"request_id", "image_base64"}；
 * 响应：{"code": 0, "message", "data": {"line_texts": [...], "line_rects": [{x, y, width, height}],
 * "line_probs": [...]}}。识别出的行再按微信聊天页的版面（标题、气泡、头像）标注方向。
 */
class VolcengineOcrEngine(
    private val baseUrl: () -> String,
    private val tokenProvider: () -> String?,
    private val debugAccessKeyProvider: () -> String? = { null },
    private val debugSecretKeyProvider: () -> String? = { null },
    private val timingListener: VolcengineOcrTimingListener? = null,
    private val suppliedClient: OkHttpClient? = null,
) : OcrEngine {

    private val client: OkHttpClient by lazy {
        suppliedClient ?: OkHttpClient.Builder()
            .callTimeout(30, TimeUnit.SECONDS)
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .eventListenerFactory { OcrNetworkTimingListener(::report) }
            .build()
    }

    private val connectionWarmUp by lazy { OcrConnectionWarmUp(client, report = ::report) }

    private fun endpoint(): HttpUrl = (baseUrl().trimEnd('/') + OCR_PATH).toHttpUrl()

    override suspend fun warmUp() {
        connectionWarmUp.warmUp(endpoint())
    }

    /**
     * Every failure, including a missing session, is returned as a failed Result and logged with
     * its message only.
     */
    override suspend fun recognize(bitmap: Bitmap): Result<OcrDocument> = withContext(Dispatchers.IO) {
        val requestId = "ocr-${UUID.randomUUID()}"
        val startedAt = SystemClock.elapsedRealtime()
        runCatching {
            report(VolcengineOcrTimingEvent("ocr_request_started", requestId, "started"))
            val output = ByteArrayOutputStream()
            // PNG: lossless, so the text keeps its edges (chat screens are flat colour and compress well).
            check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)) { "无法压缩截图" }
            val body = JSONObject()
                .put("request_id", requestId)
                .put("image_base64", Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP))
                .toString()
            val request = Request.Builder()
                .url(endpoint())
                .header("x-request-id", requestId)
                .header("x-platform", "Android")
                .apply { authorize(this, requestId, body) }
                .post(body.toRequestBody(JSON))
                .build()
            client.newCall(request).execute().use { response ->
                val text = response.body?.string().orEmpty()
                if (!response.isSuccessful) throw apiException("HTTP ${response.code}", text)
                parseDocument(text, bitmap, SystemClock.elapsedRealtime() - startedAt)
            }
        }.onSuccess { document ->
            report(VolcengineOcrTimingEvent("ocr_request_completed", requestId, "success", elapsedMs = document.elapsedMs,
                details = mapOf("lineCount" to document.lines.size.toString())))
        }.onFailure { error ->
            report(VolcengineOcrTimingEvent("ocr_request_completed", requestId, "failed", error.message,
                SystemClock.elapsedRealtime() - startedAt))
            Log.w(TAG, "Volcengine OCR failed: ${error.message}")
        }
    }

    override fun close() {}

    /**
     * Debug direct access signs the request with the key pair; otherwise the gateway needs the saved
     * session token.
     */
    private fun authorize(builder: Request.Builder, requestId: String, body: String) {
        val accessKey = debugAccessKeyProvider()?.trim().orEmpty()
        val secretKey = debugSecretKeyProvider()?.trim().orEmpty()
        if (accessKey.isNotEmpty() && secretKey.isNotEmpty()) {
            val timestamp = (System.currentTimeMillis() / 1_000).toString()
            val bodyDigest = MessageDigest.getInstance("SHA-256").digest(body.toByteArray()).toHex()
            val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secretKey.toByteArray(), "HmacSHA256")) }
            val signature = mac.doFinal("$timestamp\n$requestId\n$bodyDigest".toByteArray()).toHex()
            builder.header("x-access-key", accessKey).header("x-timestamp", timestamp).header("x-signature", signature)
            return
        }
        val token = tokenProvider()?.takeIf { it.isNotBlank() } ?: throw IOException("请先登录后再识别聊天")
        builder.header("Authorization", "Bearer $token")
    }

    private fun report(event: VolcengineOcrTimingEvent) {
        timingListener?.onTiming(event)
    }

    companion object {
        private const val TAG = "VolcengineOcrEngine"
        private const val OCR_PATH = "/ocr/v1/general"
        private val JSON = "application/json; charset=utf-8".toMediaType()

        internal fun parseDocument(responseBody: String, sourceBitmap: Bitmap, elapsedMs: Long = 0): OcrDocument {
            val width = sourceBitmap.width
            val height = sourceBitmap.height
            val response = runCatching { JSONObject(responseBody) }
                .getOrElse { throw IOException("火山 OCR 返回了无效 JSON", it) }
            val code = response.optInt("code", -1)
            if (code != 0) throw apiException("火山 OCR 返回错误 $code", responseBody)
            val data = response.optJSONObject("data") ?: JSONObject()
            val texts = data.optJSONArray("line_texts") ?: JSONArray()
            val rects = data.optJSONArray("line_rects") ?: JSONArray()
            val probs = data.optJSONArray("line_probs") ?: JSONArray()
            val lines = buildList {
                for (index in 0 until texts.length()) {
                    val text = OcrVisualNoisePolicy.normalizeCommonChineseConfusions(texts.optString(index).trim())
                    val rect = rects.optJSONObject(index) ?: continue
                    if (text.isBlank()) continue
                    val left = rect.optInt("x").coerceIn(0, width - 1)
                    val top = rect.optInt("y").coerceIn(0, height - 1)
                    val right = (rect.optInt("x") + rect.optInt("width")).coerceIn(1, width)
                    val bottom = (rect.optInt("y") + rect.optInt("height")).coerceIn(1, height)
                    if (right <= left || bottom <= top) continue
                    // Probabilities arrive as 0..1; lines carry percentages, as the controller expects.
                    val probability = probs.optDouble(index, 0.9).takeUnless { it.isNaN() } ?: 0.9
                    add(OcrLine(text, Rect(left, top, right, bottom), (probability * 100).toFloat().coerceIn(0f, 100f)))
                }
            }.sortedWith(compareBy<OcrLine> { it.bounds.top }.thenBy { it.bounds.left })
            return BaiduOcrEngine.withChatLayout(lines, sourceBitmap, elapsedMs)
        }

        private fun apiException(prefix: String, body: String): IOException {
            val message = runCatching { JSONObject(body).optString("message").takeIf(String::isNotBlank) }.getOrNull()
            return IOException(listOfNotNull(prefix, message).joinToString("："))
        }

        private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }
    }
}
