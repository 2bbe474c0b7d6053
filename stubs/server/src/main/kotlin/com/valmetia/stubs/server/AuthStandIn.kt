/*
 * Stands in for the phone sign-in service that auth/AuthRepository calls (/zanbao/auth/send-code,
 * login, verify, logout; plain JSON, no encryption). No text message can be sent here: send-code
 * makes a six-digit code for the phone and prints it to the server's log for the tester; login
 * accepts only that code and hands out a token, which verify and logout honour until logout.
 * The merchant voice dictionary (voice/dictionary/MerchantVoiceDictionaryRepository) answers for
 * the same tokens: one dictionary per phone, ready at once, and so does the OCR gateway
 * (OcrGatewayStandIn).
 */
package com.valmetia.stubs.server

import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest

internal class AuthStandIn {
    private val random = SecureRandom()
    private val codes = ConcurrentHashMap<String, String>()
    private val tokens = ConcurrentHashMap<String, String>()

    fun register(router: StubRouter) {
        router.post("/zanbao/auth/send-code") { request ->
            val phone = fields(request)["phone"].orEmpty()
            if (!phone.matches(Regex("1[3-9]\\d{9}"))) return@post failure(400, "手机号格式错误")
            val code = (random.nextInt(900_000) + 100_000).toString()
            codes[phone] = code
            println("[stubs-server] auth code for $phone: $code")
            ok()
        }
        router.post("/zanbao/auth/login") { request ->
            val body = fields(request)
            val phone = body["phone"].orEmpty()
            val code = body["code"].orEmpty()
            if (code.isEmpty() || codes[phone] != code) return@post failure(400, "验证码错误")
            codes.remove(phone)
            val token = ByteArray(16).also(random::nextBytes).joinToString("") { "%02x".format(it) }
            tokens[token] = phone
            ok { putJsonObject("data") { put("token", token) } }
        }
        router.get("/zanbao/auth/verify") { request ->
            if (phoneOf(request) == null) failure(401, "登录已失效") else ok { putJsonObject("data") {} }
        }
        router.post("/zanbao/auth/logout") { request ->
            val token = bearer(request)
            if (token == null || tokens.remove(token) == null) failure(401, "登录已失效") else ok()
        }
        router.get("/zanbao/dict/generate") { request ->
            if (phoneOf(request) == null) failure(401, "登录已失效")
            else ok { putJsonObject("data") { put("isNeedGenerate", true) } }
        }
        router.get("/zanbao/dict/generate-result") { request ->
            val phone = phoneOf(request) ?: return@get failure(401, "登录已失效")
            ok {
                putJsonObject("data") {
                    put("status", 2)
                    put("dictNames", buildJsonArray { add(JsonPrimitive("merchant_$phone")) })
                }
            }
        }
    }

    /** The request's JSON fields; the body can be read once only. */
    private fun fields(request: RecordedRequest): Map<String, String> =
        runCatching { Json.parseToJsonElement(request.body.readUtf8()).jsonObject.mapValues { it.value.jsonPrimitive.content.trim() } }
            .getOrDefault(emptyMap())

    private fun bearer(request: RecordedRequest): String? =
        request.getHeader("Authorization")?.trim()?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }
            ?.substring(7)?.trim()

    private fun phoneOf(request: RecordedRequest): String? = bearer(request)?.let(tokens::get)

    /** Whether [request] carries a token this stand-in handed out and has not signed out. */
    fun isSignedIn(request: RecordedRequest): Boolean = phoneOf(request) != null

    private fun ok(data: JsonObjectBuilder.() -> Unit = {}): MockResponse =
        jsonResponse(buildJsonObject { put("code", 0); put("msg", "ok"); data() })

    private fun failure(code: Int, message: String): MockResponse =
        jsonResponse(buildJsonObject { put("code", code); put("message", message) }, code)
}
