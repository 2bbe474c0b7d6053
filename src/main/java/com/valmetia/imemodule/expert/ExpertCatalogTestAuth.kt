/*
 * Adds a PRIVATE-TOKEN header only to debug HTTPS GET requests for the exact staging experts
 * endpoint; all other requests pass through unchanged.
 */
package com.valmetia.imemodule.expert

import okhttp3.Request

object ExpertCatalogTestAuth {
    fun apply(request: Request, debug: Boolean, token: String): Request {
        val url = request.url
        val allowed = debug && token.isNotEmpty() && request.method == "GET" &&
            url.scheme == "https" && url.host == "keyboard-staging.example" &&
            url.port == 443 && url.username.isEmpty() && url.password.isEmpty() &&
            url.encodedPath == "/api/open/experts" && url.fragment == null
        if (!allowed) return request
        // Checked only for matching requests: the token must be at most 4096 printable non-space
        // ASCII characters, or require throws.
        require(token.length <= 4096 && token.all { it.code in 33..126 }) { "专家测试凭据格式无效" }
        return request.newBuilder().header("PRIVATE-TOKEN", token).build()
    }
}
