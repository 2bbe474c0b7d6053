/*
 * Stands in for the language-model text optimizer that voice/network/DifyTextOptimizer calls
 * (/zanbao/llm/dify-flow/ai-optimize.json, encrypted both ways). No model can be had here: the
 * answer is the request's own text.
 */
package com.valmetia.stubs.server

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

internal fun registerTextOptimizer(router: StubRouter, gateway: SmGateway) {
    gateway.post(router, "/zanbao/llm/dify-flow/ai-optimize.json") { request ->
        buildJsonObject { put("answer", request.body.getValue("text").jsonPrimitive.content) }
    }
}
