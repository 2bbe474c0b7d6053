/*
 * Stands in for the language-model text optimizer that voice/network/DifyTextOptimizer calls
 * (/zanbao/llm/dify-flow/ai-optimize.json, encrypted both ways). No model can be had here: the
 * answer is the request's own text, the part under 【待整理文本】 when the program sends its cleanup
 * form (voice/dictionary/VoiceTextCleanupEngine), whose replacements it keeps.
 */
package com.valmetia.stubs.server

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

internal fun registerTextOptimizer(router: StubRouter, gateway: SmGateway) {
    gateway.post(router, "/zanbao/llm/dify-flow/ai-optimize.json") { request ->
        val text = request.body.getValue("text").jsonPrimitive.content
        buildJsonObject { put("answer", text.substringAfter("【待整理文本】").substringBefore("【可撤销替换】").trim()) }
    }
}
