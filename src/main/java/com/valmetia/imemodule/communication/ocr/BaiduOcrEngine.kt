/*
 * Sends a bitmap to a cloud general-text OCR endpoint and turns the JSON reply into an OcrDocument
 * whose lines carry a chat-direction hint. recognize runs on the IO dispatcher. It shrinks and
 * JPEG-encodes the image with encodeImage, gets a token from accessToken, and posts the base64
 * image as a form. It then passes the reply to parseDocument, which maps word boxes back to source
 * pixels and hands them to withChatLayout. The token is cached in state guarded by a Mutex, and
 * every failure, including missing credentials, becomes a logged failed Result.
 */
package com.valmetia.imemodule.communication.ocr

import android.graphics.Bitmap
import android.graphics.Rect
import android.os.SystemClock
import android.util.Base64
import android.util.Log
import com.valmetia.imemodule.communication.model.MessageDirection
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * 使用百度 OCR 通用文字识别的云端识别引擎。
 */
class BaiduOcrEngine(
    private val apiKey: String = "",
    private val secretKey: String = "",
    private val suppliedClient: OkHttpClient? = null,
) : OcrEngine {

    /**
     * The deadline is on the elapsedRealtime clock, so changing the wall clock does not change
     * when the token is treated as expired.
     */
    private data class CachedToken(
        val value: String,
        val expiresAtElapsedMs: Long,
    )

    /**
     * scaleBack maps encoded-image coordinates back to the source; a 1000 px wide source encoded
     * at 800 px gives 1.25.
     */
    private data class EncodedImage(
        val bytes: ByteArray,
        val scaleBack: Float,
    )

    /**
     * Serializes token lookups so concurrent recognize calls with a stale cache do not each
     * request a new token.
     */
    private val tokenMutex = Mutex()

    /**
     * Written only inside tokenMutex; Volatile also publishes the new value to other threads.
     */
    @Volatile
    private var cachedToken: CachedToken? = null

    /**
     * Built on first network use, and never built when a client is supplied.
     */
    private val client: OkHttpClient by lazy {
        suppliedClient ?: defaultClient()
    }

    override suspend fun recognize(bitmap: Bitmap): Result<OcrDocument> = withContext(Dispatchers.IO) {
        runCatching {
            // require throws inside runCatching, so missing keys yield a failed Result before any
            // encoding or network call.
            require(apiKey.isNotBlank() && secretKey.isNotBlank()) {
                "百度 OCR 未配置 API Key/Secret Key，请在 local.properties 配置"
            }
            val startedAt = SystemClock.elapsedRealtime()
            // Encoding runs before the token fetch, so an image that cannot be made small enough
            // fails without a token request.
            val encodedImage = encodeImage(bitmap)
            val accessToken = accessToken()
            val encodedBody = Base64.encodeToString(encodedImage.bytes, Base64.NO_WRAP)
            val requestUrl = OCR_ENDPOINT.toHttpUrl().newBuilder()
                .addQueryParameter("access_token", accessToken)
                .build()
            val request = Request.Builder()
                .url(requestUrl)
                .header("x-platform", "Android")
                .post(
                    FormBody.Builder()
                        .add("image", encodedBody)
                        .add("recognize_granularity", "big")
                        .add("language_type", "CHN_ENG")
                        .add("detect_direction", "true")
                        .add("vertexes_location", "false")
                        .add("probability", "true")
                        .build(),
                )
                .build()
            // execute blocks the thread, which is why recognize switches to Dispatchers.IO; use
            // closes the response on every path.
            client.newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                if (!response.isSuccessful) throw apiException("HTTP ${response.code}", body)
                // elapsedMs is evaluated before parseDocument runs, so it covers encoding, token,
                // upload and reading the body, but not parsing or layout.
                parseDocument(
                    responseBody = body,
                    sourceBitmap = bitmap,
                    scaleBack = encodedImage.scaleBack,
                    elapsedMs = SystemClock.elapsedRealtime() - startedAt,
                )
            }
        }.onFailure { error ->
            Log.w(TAG, "Baidu OCR failed: ${error.message}")
        }
    }

    /**
     * Does nothing: the client and the cached token are left as they are.
     */
    override fun close() {}

    private suspend fun accessToken(): String = tokenMutex.withLock {
        val now = SystemClock.elapsedRealtime()
        // A cached token is reused only while more than 60 s remain; one expiring 59 s from now is
        // refetched.
        cachedToken?.takeIf { it.expiresAtElapsedMs > TOKEN_REFRESH_MARGIN_MS + now }?.let {
            return@withLock it.value
        }

        // Client-credentials request with key and secret as query parameters and an empty POST
        // form.
        val requestUrl = TOKEN_ENDPOINT.toHttpUrl().newBuilder()
            .addQueryParameter("grant_type", "client_credentials")
            .addQueryParameter("client_id", apiKey)
            .addQueryParameter("client_secret", secretKey)
            .build()
        val request = Request.Builder()
            .url(requestUrl)
            .post(FormBody.Builder().build())
            .build()
        client.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            if (!response.isSuccessful) throw apiException("Token HTTP ${response.code}", body)
            val json = parseJson(body, "百度 OCR Access Token")
            val token = json.optString("access_token").trim()
                .ifBlank { throw apiException("百度 OCR 未返回 access_token", body) }
            // A missing expires_in means 2,592,000 s (30 days); the floor of 61 s keeps a zero or
            // negative value from making a just-fetched token already stale.
            val expiresIn = json.optLong("expires_in", DEFAULT_TOKEN_TTL_SECONDS)
                .coerceAtLeast(TOKEN_REFRESH_MARGIN_SECONDS + 1)
            // The cache is replaced only after a valid token arrives; a failed fetch throws and
            // leaves the old entry.
            cachedToken = CachedToken(
                value = token,
                expiresAtElapsedMs = now + expiresIn * 1_000,
            )
            token
        }
    }

    /**
     * Tries scales 1, 0.8, 0.64, 0.512, 0.4096 and 0.32768, each at JPEG quality 88, 78, then 68,
     * and returns the first result within MAX_IMAGE_BYTES.
     */
    private fun encodeImage(bitmap: Bitmap): EncodedImage {
        var scale = 1f
        while (true) {
            // The 0.999 threshold avoids an exact float compare, so the first pass encodes the
            // caller's bitmap unscaled.
            val working = if (scale < 0.999f) {
                Bitmap.createScaledBitmap(
                    bitmap,
                    (bitmap.width * scale).roundToInt().coerceAtLeast(1),
                    (bitmap.height * scale).roundToInt().coerceAtLeast(1),
                    true,
                )
            } else {
                bitmap
            }
            try {
                for (quality in listOf(88, 78, 68)) {
                    val output = ByteArrayOutputStream()
                    check(working.compress(Bitmap.CompressFormat.JPEG, quality, output)) {
                        "无法压缩截图"
                    }
                    val bytes = output.toByteArray()
                    if (bytes.size <= MAX_IMAGE_BYTES) {
                        return EncodedImage(
                            bytes = bytes,
                            scaleBack = bitmap.width.toFloat() / working.width,
                        )
                    }
                }
            } finally {
                // Only the scaled copy is recycled, never the caller's bitmap; this also runs
                // after a successful return, once the bytes are already copied out.
                if (working !== bitmap) working.recycle()
            }
            // The check runs after a scale was tried, so 0.4096 still moves on to one final
            // attempt at 0.32768.
            if (scale <= MIN_IMAGE_SCALE) {
                throw IOException("截图压缩后仍超过百度 OCR 8 MB 限制")
            }
            scale *= IMAGE_SCALE_STEP
        }
    }

    companion object {
        private const val TAG = "BaiduOcrEngine"
        private const val TOKEN_ENDPOINT = "https://aip.baidubce.com/oauth/2.0/token"
        private const val OCR_ENDPOINT = "https://aip.baidubce.com/rest/2.0/ocr/v1/general"
        /**
         * A limit on the raw JPEG bytes; the base64 form sent is about a third larger.
         */
        private const val MAX_IMAGE_BYTES = 3_000_000
        private const val MIN_IMAGE_SCALE = 0.4f
        private const val IMAGE_SCALE_STEP = 0.8f
        private const val DEFAULT_TOKEN_TTL_SECONDS = 30L * 24 * 60 * 60
        private const val TOKEN_REFRESH_MARGIN_SECONDS = 60L
        private const val TOKEN_REFRESH_MARGIN_MS = TOKEN_REFRESH_MARGIN_SECONDS * 1_000

        /**
         * On a 1080×2400 screenshot the title region is Rect(302, 0, 777, 288).
         */
        private const val TITLE_LEFT_FRACTION = 0.28f
        private const val TITLE_RIGHT_FRACTION = 0.72f
        private const val TITLE_BOTTOM_FRACTION = 0.12f
        /**
         * A title candidate must end within 75% of the title region's height: 216 px in that
         * example.
         */
        private const val TITLE_CANDIDATE_BOTTOM_RATIO = 0.75f
        private const val STRONG_SELF_LEFT_FRACTION = 0.14f
        private const val STRONG_SELF_RIGHT_FRACTION = 0.92f
        private const val STRONG_PEER_LEFT_FRACTION = 0.08f
        private const val STRONG_PEER_RIGHT_FRACTION = 0.86f

        internal fun parseDocument(
            responseBody: String,
            sourceBitmap: Bitmap,
            scaleBack: Float = 1f,
            elapsedMs: Long = 0,
        ): OcrDocument {
            val width = sourceBitmap.width
            val height = sourceBitmap.height
            val response = parseJson(responseBody, "百度 OCR")
            // Any non-blank error_code fails the parse, even when the HTTP status was successful.
            response.optString("error_code").takeIf { it.isNotBlank() }?.let { code ->
                throw apiException("百度 OCR 返回错误 $code", responseBody)
            }
            // Per-line confidence falls back to this page average, and to 0.9 (90 after
            // normalizing) when no average is present.
            val average = response.optJSONObject("probability")
                ?.optDouble("average", Double.NaN)
                ?.takeUnless { it.isNaN() }
                ?: 0.9
            val wordsResult = response.optJSONArray("words_result") ?: JSONArray()
            val lines = buildList {
                for (index in 0 until wordsResult.length()) {
                    val word = wordsResult.optJSONObject(index) ?: continue
                    // Text is normalized before the blank check, so a string that normalizes to
                    // blank is dropped.
                    val text = OcrVisualNoisePolicy.normalizeCommonChineseConfusions(word.optString("words").trim())
                    val location = word.optJSONObject("location") ?: continue
                    if (text.isBlank()) continue
                    val left = location.optInt("left")
                    val top = location.optInt("top")
                    val right = left + location.optInt("width")
                    val bottom = top + location.optInt("height")
                    // Boxes with zero or negative width or height are skipped.
                    if (right <= left || bottom <= top) continue
                    val confidence = word.optDouble("probability", Double.NaN).takeUnless { it.isNaN() }
                        ?: average
                    // Coordinates are scaled back and clamped to the bitmap; with scaleBack 1.25,
                    // left 400 becomes 500.
                    add(
                        OcrLine(
                            text = text,
                            bounds = Rect(
                                (left * scaleBack).roundToInt().coerceIn(0, width - 1),
                                (top * scaleBack).roundToInt().coerceIn(0, height - 1),
                                (right * scaleBack).roundToInt().coerceIn(1, width),
                                (bottom * scaleBack).roundToInt().coerceIn(1, height),
                            ),
                            confidence = normalizeConfidence(confidence),
                        ),
                    )
                }
            }.sortedWith(compareBy<OcrLine> { it.bounds.top }.thenBy { it.bounds.left })
            return withChatLayout(lines, sourceBitmap, elapsedMs)
        }

        /**
         * Marks each line PEER or SELF by the WeChat bubble it sits in (else by its position) and
         * attaches the page's visual evidence; VolcengineOcrEngine's lines take the same layout.
         */
        internal fun withChatLayout(lines: List<OcrLine>, sourceBitmap: Bitmap, elapsedMs: Long): OcrDocument {
            val width = sourceBitmap.width
            val height = sourceBitmap.height
            val conversationTitleRegion = Rect(
                (width * TITLE_LEFT_FRACTION).toInt(),
                0,
                (width * TITLE_RIGHT_FRACTION).toInt(),
                (height * TITLE_BOTTOM_FRACTION).toInt(),
            )
            // A title line needs its center inside the title region and its bottom within
            // TITLE_CANDIDATE_BOTTOM_RATIO of that region's height.
            val conversationTitleLines = lines.filter { line ->
                conversationTitleRegion.contains(line.bounds.centerX(), line.bounds.centerY()) &&
                    line.bounds.bottom <= (conversationTitleRegion.height() * TITLE_CANDIDATE_BOTTOM_RATIO).roundToInt()
            }
            // The detected content bounds limit the vertical band that both bubble scans cover.
            val contentBounds = WeChatVisualStructureDetector.detectContentBounds(sourceBitmap, conversationTitleLines)
            val selfBubbleBounds = WeChatBubbleDetector.detectSelf(
                source = sourceBitmap,
                scanTop = contentBounds.top,
                scanBottom = contentBounds.bottom,
            )
            val peerBubbleBounds = WeChatBubbleDetector.detectPeer(
                source = sourceBitmap,
                scanTop = contentBounds.top,
                scanBottom = contentBounds.bottom,
            )
            // Checks run in order: inside a self bubble, then a peer bubble, then screen position.
            // On a 1080 px width, peer needs left ≤ 86.4 and right ≤ 928.8, and self needs right ≥
            // 993.6 and left ≥ 151.2; wider lines stay UNKNOWN.
            val directedLines = lines.map { line ->
                val center = line.bounds
                val centerX = center.centerX()
                val centerY = center.centerY()
                line.copy(
                    directionHint = when {
                        selfBubbleBounds.any { it.contains(centerX, centerY) } -> MessageDirection.SELF
                        peerBubbleBounds.any { it.contains(centerX, centerY) } -> MessageDirection.PEER
                        line.bounds.left <= width * STRONG_PEER_LEFT_FRACTION &&
                            line.bounds.right <= width * STRONG_PEER_RIGHT_FRACTION -> MessageDirection.PEER
                        line.bounds.right >= width * STRONG_SELF_RIGHT_FRACTION &&
                            line.bounds.left >= width * STRONG_SELF_LEFT_FRACTION -> MessageDirection.SELF
                        else -> MessageDirection.UNKNOWN
                    },
                )
            }
            // The spatial graph is built from the same title and bubble regions used to assign
            // directions.
            val uiSpatialGraph = WeChatVisualStructureDetector.detect(
                source = sourceBitmap,
                titleRegion = conversationTitleRegion,
                titleLines = conversationTitleLines,
                selfBubbles = selfBubbleBounds,
                peerBubbles = peerBubbleBounds,
            )

            return OcrDocument(
                width = width,
                height = height,
                lines = directedLines,
                elapsedMs = elapsedMs,
                visualEvidence = uiSpatialGraph,
            )
        }

        /**
         * Values up to 1.0 are treated as fractions and larger ones as percentages: 0.87 gives 87,
         * 87 stays 87, and 250 clamps to 100.
         */
        private fun normalizeConfidence(value: Double): Float {
            val percent = if (value <= 1.0) value * 100.0 else value
            return percent.toFloat().coerceIn(0f, 100f)
        }

        /**
         * Any JSON parse error becomes an IOException naming the source, so callers only need to
         * handle IOException.
         */
        private fun parseJson(
            body: String,
            label: String,
        ): JSONObject = runCatching<JSONObject> { JSONObject(body) }
            .getOrElse { error -> throw IOException("$label 返回了无效 JSON", error) }

        /**
         * Appends error_msg after a full-width colon when the body is JSON with a non-blank
         * message; otherwise the prefix alone is used.
         */
        private fun apiException(prefix: String, body: String): IOException {
            val message = runCatching { JSONObject(body).optString("error_msg").takeIf(String::isNotBlank) }.getOrNull()
            return IOException(listOfNotNull(prefix, message).joinToString("："))
        }

        /**
         * The 30 s callTimeout caps the whole call, including connect, write and read.
         */
        private fun defaultClient(): OkHttpClient = OkHttpClient.Builder()
            .callTimeout(30, TimeUnit.SECONDS)
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .build()
    }
}
