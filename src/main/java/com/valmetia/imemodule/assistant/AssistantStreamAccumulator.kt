/*
 * Builds up one streamed assistant reply, one event payload at a time. accept returns the whole
 * text so far after each non-empty chunk. A message_end or workflow_finished event builds the
 * final response and sets finished. The text buffer is shared between events, so use a new
 * instance for each stream.
 */
package com.valmetia.imemodule.assistant

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class AssistantStreamAccumulator {
    private val text = StringBuilder()
    /**
     * Stays null until an end event has been parsed.
     */
    var result: CommunicationAssistantResponse? = null; private set
    var finished = false; private set

    @Throws(CommunicationAssistantException::class)
    fun accept(payload: String): String? {
        // The "[DONE]" sentinel is ignored and changes no state.
        if (payload == "[DONE]") return null
        val event = Json.parseToJsonElement(payload).jsonObject
        val data = event["data"] as? JsonObject
        when (event["event"]?.jsonPrimitive?.content) {
            "text_chunk", "agent_message", "message" -> {
                // A top-level "answer" takes priority over data.text.
                val next = event["answer"] ?: data?.get("text")
                val chunk = next?.jsonPrimitive?.contentOrNull.orEmpty()
                if (chunk.isEmpty()) return null
                // Throws IllegalArgumentException once the buffer would go over 131072 chars. The
                // chunk is not appended in that case.
                require(text.length + chunk.length <= 131072) { "流式响应过长" }
                text.append(chunk)
                return text.toString()
            }
            "message_end", "workflow_finished" -> {
                // Only the statuses "failed" and "stopped" throw. A missing or other status goes
                // on to build the result.
                if (data?.get("status")?.jsonPrimitive?.contentOrNull in listOf("failed", "stopped")) throw CommunicationAssistantException("生成失败，请重试")
                val finalData = buildJsonObject {
                    data?.forEach { (k, v) -> put(k, v) }
                    // Without outputs, the text streamed so far becomes "answer" and replaces any
                    // data.answer. The top-level ids below likewise replace keys of the same name
                    // from data.
                    if (data?.get("outputs") == null) put("answer", text.toString())
                    listOf("conversation_id", "message_id", "task_id", "workflow_run_id").forEach { k -> event[k]?.let { put(k, it) } }
                }
                // Wraps the data in a {code: 0, data} envelope and parses it with
                // CommunicationAssistantClient.parseResponse.
                result = CommunicationAssistantClient.parseResponse(buildJsonObject { put("code", 0); put("data", finalData) }.toString())
                finished = true
            }
            "error" -> throw CommunicationAssistantException("生成失败，请重试")
        }
        return null
    }
}
