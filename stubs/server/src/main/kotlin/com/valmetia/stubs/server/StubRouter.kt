/*
 * Part of the stand-in server (see StubServer.kt): routes each request that reaches it to the
 * stand-in endpoint registered for its method and path, whatever host the program addressed.
 */
package com.valmetia.stubs.server

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy

typealias Handler = (RecordedRequest) -> MockResponse

class StubRouter : Dispatcher() {
    private val routes = mutableMapOf<String, Handler>()

    fun get(path: String, handler: Handler) = on("GET", path, handler)

    fun post(path: String, handler: Handler) = on("POST", path, handler)

    /** Registers [handler] for [method] on [path] (the path without its query). */
    fun on(method: String, path: String, handler: Handler) {
        check(routes.put("$method $path", handler) == null) { "$method $path is registered twice" }
    }

    override fun dispatch(request: RecordedRequest): MockResponse {
        // The proxy half: the program's CONNECT opens the tunnel, then TLS starts on it.
        if (request.method == "CONNECT") {
            return MockResponse().clearHeaders().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END)
        }
        val path = request.requestUrl?.encodedPath ?: request.path.orEmpty().substringBefore('?')
        val handler = routes["${request.method} $path"]
        val response = when {
            handler == null -> jsonResponse(error(404, "no stand-in for ${request.method} $path"), 404)
            else -> runCatching { handler(request) }.getOrElse {
                it.printStackTrace()
                jsonResponse(error(500, it.toString()), 500)
            }
        }
        println("[stubs-server] ${request.method} ${request.getHeader("Host") ?: request.getHeader(":authority")}$path -> ${response.status}")
        return response
    }

    // Every connection first sends CONNECT; this policy makes the server switch to TLS after it.
    override fun peek(): MockResponse = MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END)

    private fun error(code: Int, message: String) = buildJsonObject {
        put("code", code)
        put("msg", message)
    }
}

fun jsonResponse(body: JsonObject, status: Int = 200): MockResponse = MockResponse()
    .setResponseCode(status)
    .setHeader("Content-Type", "application/json; charset=utf-8")
    .setBody(body.toString())
