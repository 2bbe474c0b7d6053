/*
 * Calls the phone-login REST API (send code, log in, verify token, log out) from suspend
 * functions, building each URL from the origin the caller supplies. Each public method builds a
 * request with endpoint(), which rejects non-https URLs in release builds, and hands it to
 * execute(). execute() runs it on the shared lazily built client and turns non-2xx replies into
 * AuthException. The body of a 2xx reply then passes through parseSuccess, which requires a
 * numeric code of 0. The companion holds the pure parsing and URL helpers, kept internal so they
 * can be tested without a network.
 */
package com.valmetia.imemodule.auth

import com.valmetia.imemodule.BuildConfig
import java.io.IOException
import java.net.InetAddress
import java.net.URI
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Dns
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * 管理手机号登录相关后端接口的请求、响应解析和错误摘要。
 */
class AuthRepository(
    private val originProvider: () -> String,
    /** 可注入完整 HTTP client；接口地址仍会经过安全校验。 */
    private val suppliedClient: OkHttpClient? = null
) {
    /**
     * Built on the first execute(), not at construction. endpoint(SEND_CODE_PATH) is used only to
     * read the host for the debug DNS choice, so that first call can already throw if the origin
     * is empty or not https in release.
     */
    private val client: OkHttpClient by lazy {
        suppliedClient ?: defaultClient(endpoint(SEND_CODE_PATH))
    }

    /** 发送登录验证码。 */
    suspend fun sendCode(phone: String) {
        // No data is read back; the call succeeds only if the reply carries code 0.
        val request = jsonPost(SEND_CODE_PATH, buildPhoneBody(phone))
        parseSuccess(execute(request))
    }

    /** 完成登录并返回后端签发的 token。 */
    suspend fun login(phone: String, code: String, userName: String): String {
        val request = jsonPost(LOGIN_PATH, buildLoginBody(phone, code, userName))
        return parseLoginToken(execute(request))
    }

    /** 校验本地 token；后端如果刷新了 token，返回 newToken，否则返回 null。 */
    suspend fun verify(token: String): String? {
        // Sends the stored token as a Bearer header on a GET; the result is null unless the server
        // returns a non-blank newToken.
        val request = Request.Builder()
            .url(endpoint(VERIFY_PATH))
            .header(PLATFORM_HEADER, PLATFORM_ANDROID)
            .header(AUTHORIZATION_HEADER, "Bearer $token")
            .get()
            .build()
        return parseVerifyToken(execute(request))
    }

    /** 通知后端注销登录态。 */
    suspend fun logout(token: String) {
        val request = Request.Builder()
            .url(endpoint(LOGOUT_PATH))
            .header(PLATFORM_HEADER, PLATFORM_ANDROID)
            .header(AUTHORIZATION_HEADER, "Bearer $token")
            .post(EMPTY_JSON.toRequestBody(JSON_MEDIA_TYPE))
            .build()
        parseSuccess(execute(request))
    }

    /**
     * Used by sendCode and login, the two calls made before a token exists, so no Authorization
     * header is added.
     */
    private fun jsonPost(path: String, body: JsonObject): Request = Request.Builder()
        .url(endpoint(path))
        .header(PLATFORM_HEADER, PLATFORM_ANDROID)
        .post(body.toString().toRequestBody(JSON_MEDIA_TYPE))
        .build()

    /**
     * originProvider is called on every request, so each URL reflects the current configured
     * origin.
     */
    private fun endpoint(path: String): String {
        val endpoint = endpointFromOrigin(originProvider(), path)
        // 调试包允许 http；正式包只允许 https。
        val secure = BuildConfig.DEBUG || endpoint.startsWith("https://")
        // Throws IllegalArgumentException before any network work.
        require(secure) { "Release authentication requires a secure endpoint" }
        return endpoint
    }

    /**
     * Bridges OkHttp's callback API to a suspend function, resuming with the raw body of a 2xx
     * reply.
     */
    private suspend fun execute(request: Request): String = suspendCancellableCoroutine { continuation ->
        val call = client.newCall(request)
        // Cancelling the coroutine cancels the HTTP call; the resulting onFailure is then ignored
        // because the continuation is no longer active.
        continuation.invokeOnCancellation { call.cancel() }
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, exception: IOException) {
                if (continuation.isActive) continuation.resumeWithException(exception)
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response on every path, including the early return after
                // cancellation.
                response.use {
                    if (!continuation.isActive) return
                    val body = response.body?.string().orEmpty()
                    // Non-2xx status throws here; a 2xx body can still fail later in parseSuccess
                    // when its code is non-zero.
                    if (!response.isSuccessful) {
                        continuation.resumeWithException(parseHttpError(response.code, body))
                        return
                    }
                    continuation.resume(body)
                }
            }
        })
    }

    companion object {
        private const val PLATFORM_HEADER = "x-platform"
        private const val AUTHORIZATION_HEADER = "Authorization"
        private const val PLATFORM_ANDROID = "Android"
        private const val SEND_CODE_PATH = "/zanbao/auth/send-code"
        private const val LOGIN_PATH = "/zanbao/auth/login"
        private const val VERIFY_PATH = "/zanbao/auth/verify"
        private const val LOGOUT_PATH = "/zanbao/auth/logout"
        private const val LOGIN_CHANNEL = "mobile_voice"
        private const val EMPTY_JSON = "{}"
        private const val REQUEST_TIMEOUT_SECONDS = 15L
        private const val QA_HOST = "test-server.example"
        private const val QA_HOST_IPV4 = "203.0.113.10"
        private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()

        private val JSON = Json { ignoreUnknownKeys = true }

        // 调试包访问测试主机时，将该主机名解析到固定 IP。
        private fun defaultClient(endpoint: String): OkHttpClient {
            val builder = OkHttpClient.Builder()
                .callTimeout(REQUEST_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            // Pins the lookup to the fixed address only for that one host in debug builds; every
            // other host uses system DNS.
            if (BuildConfig.DEBUG && URI(endpoint).host == QA_HOST) {
                builder.dns(object : Dns {
                    override fun lookup(hostname: String): List<InetAddress> =
                        if (hostname == QA_HOST) {
                            listOf(InetAddress.getByName(QA_HOST_IPV4))
                        } else {
                            Dns.SYSTEM.lookup(hostname)
                        }
                })
            }
            return builder.build()
        }

        /** 将 WebSocket/HTTP 地址转成同源 REST URL。 */
        internal fun endpointFromOrigin(origin: String, path: String): String {
            val trimmed = origin.trim()
            require(trimmed.isNotEmpty()) { "Authentication endpoint is not configured" }
            val restOrigin = when {
                trimmed.startsWith("wss://") -> "https://" + trimmed.removePrefix("wss://")
                trimmed.startsWith("ws://") -> "http://" + trimmed.removePrefix("ws://")
                trimmed.startsWith("https://") || trimmed.startsWith("http://") -> trimmed
                else -> throw IllegalArgumentException("Authentication endpoint must use http, https, ws or wss")
            }
            val source = URI(restOrigin)
            val authority = requireNotNull(source.rawAuthority?.takeIf(String::isNotBlank)) {
                "Authentication endpoint host is missing"
            }
            // authority 包含 user/password/host/port/IPv6 方括号，避免手动重组拆坏这类地址。
            val auth = URI(source.scheme + "://" + authority + "/")
            // Resolving against a base that ends in "/" keeps the result under the root, whatever
            // the origin's own path was.
            return auth.resolve(path.removePrefix("/")).toString()
        }

        internal fun buildPhoneBody(phone: String): JsonObject = buildJsonObject {
            put("phone", phone)
        }

        internal fun buildLoginBody(phone: String, code: String, userName: String): JsonObject =
            buildJsonObject {
                put("phone", phone)
                put("code", code)
                put("userName", userName)
                put("channel", LOGIN_CHANNEL)
            }

        /**
         * The token must be a non-blank string at data.token once trimmed; a missing data object,
         * a non-primitive value or a blank string all raise AuthException.
         */
        internal fun parseLoginToken(body: String): String {
            val data = parseSuccess(body)["data"] as? JsonObject
            return (data?.get("token") as? JsonPrimitive)?.contentOrNull?.trim()
                ?.takeIf(String::isNotEmpty)
                ?: throw AuthException("登录响应缺少 token")
        }

        internal fun parseVerifyToken(body: String): String? {
            val data = parseSuccess(body)["data"] as? JsonObject
            return (data?.get("newToken") as? JsonPrimitive)?.contentOrNull?.trim()
                ?.takeIf(String::isNotEmpty)
        }

        /**
         * A missing or non-integer code is a format error; any non-zero code throws with the
         * server's message and that code.
         */
        internal fun parseSuccess(body: String): JsonObject {
            val root = parseObject(body)
            val code = (root["code"] as? JsonPrimitive)?.intOrNull
                ?: throw AuthException("服务响应缺少状态码")
            if (code != 0) throw AuthException(responseMessage(root), code)
            return root
        }

        /**
         * Example: a 401 with {"code":1001,"message":"x"} gives AuthException("x", 1001). A 401
         * with a non-JSON body gives the default message and code 401.
         */
        private fun parseHttpError(httpCode: Int, body: String): AuthException {
            val root = runCatching { parseObject(body) }.getOrNull()
            val code = (root?.get("code") as? JsonPrimitive)?.intOrNull
            val message = root?.let(::responseMessage).orEmpty()
            return AuthException(message.ifBlank { "请求失败，请稍后重试" }, code ?: httpCode)
        }

        /**
         * An AuthException for non-object JSON, such as an array, is rethrown unchanged so it is
         * not wrapped a second time. Parser exceptions become the same format error with the
         * original as cause.
         */
        private fun parseObject(body: String): JsonObject = try {
            JSON.parseToJsonElement(body) as? JsonObject
                ?: throw AuthException("服务响应格式错误")
        } catch (exception: AuthException) {
            throw exception
        } catch (exception: Exception) {
            throw AuthException("服务响应格式错误", cause = exception)
        }

        private fun responseMessage(response: JsonObject): String {
            // msg is read only when the message key is absent. A message key that is null or blank
            // falls through to the default text.
            val primitive = response["message"] ?: response["msg"]
            return (primitive as? JsonPrimitive)?.contentOrNull?.trim()
                ?.takeIf(String::isNotBlank)
                ?: "请求失败，请稍后重试"
        }
    }
}
