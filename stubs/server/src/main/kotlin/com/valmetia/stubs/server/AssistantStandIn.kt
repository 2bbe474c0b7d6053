/*
 * Stands in for the language-model service behind assistant/CommunicationAssistantClient
 * (/zanbao/mobile/communication-assistant/execute.json, execute-streaming.json, upload-file.json).
 * No model can be had here: the reply is three suggestions made from the request's own query (its
 * last line, the message to answer), expert and instruction (the field, or the refinement block
 * AssistantPromptBuilder appends to the query), as the JSON text the program's
 * AssistantAnswerParser reads, plus a customer profile. The streaming endpoint sends that text in
 * "data:" lines of {"text": delta} and ends with the sealed {code: 0} envelope; execute.json
 * answers the envelope alone. The screenshot upload id a request carries, and the persona of a
 * custom expert, are printed to the log. A query containing FAIL_MARKER is answered as a failed workflow run
 * (HTTP 502, errorCode dify_request_failed), so tests can check the client's error mapping.
 */
package com.valmetia.stubs.server

import java.security.MessageDigest
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest

const val FAIL_MARKER = "[stub:fail]"
private const val BASE = "/zanbao/mobile/communication-assistant"

internal fun registerAssistant(router: StubRouter, gateway: SmGateway) {
    router.post("$BASE/execute.json") { request ->
        val opened = gateway.open(request.body.readUtf8())
        logScreenshot(opened)
        failure(opened) ?: jsonResponse(envelope(gateway, opened))
    }
    router.post("$BASE/execute-streaming.json") { request ->
        val opened = gateway.open(request.body.readUtf8())
        logScreenshot(opened)
        failure(opened) ?: streamingResponse(gateway, opened)
    }
    router.post("$BASE/upload-file.json") { request -> uploadResponse(request) }
}

/** A request about an uploaded screenshot (image-understanding mode DIFY_VISION) names its upload id in the log. */
private fun logScreenshot(opened: SmGateway.Opened) {
    inputs(opened)["screenshot"]?.jsonObject?.get("upload_file_id")?.jsonPrimitive?.contentOrNull
        ?.let { println("[stubs-server] assistant request with screenshot $it") }
    if (input(opened, "expertSource") == "custom") {
        println("[stubs-server] assistant request with custom persona: ${input(opened, "customPersona")}")
    }
}

private fun inputs(opened: SmGateway.Opened): JsonObject = opened.body.getValue("inputs").jsonObject

private fun input(opened: SmGateway.Opened, key: String): String =
    inputs(opened)[key]?.jsonPrimitive?.contentOrNull.orEmpty()

private fun failure(opened: SmGateway.Opened): MockResponse? {
    if (FAIL_MARKER !in input(opened, "query")) return null
    return jsonResponse(buildJsonObject {
        put("code", 502)
        put("msg", "workflow failed")
        putJsonObject("data") {
            put("errorCode", "dify_request_failed")
            put("errorMessage", "stand-in model refused the query")
        }
    }, 502)
}

/** The message to answer: the query's last line before a refinement block (AssistantPromptBuilder). */
private fun message(opened: SmGateway.Opened): String =
    input(opened, "query").substringBefore(REFINEMENT).lines().lastOrNull { it.isNotBlank() }?.trim().orEmpty()

/** The instruction field, or the line after the refinement heading when the query carries one. */
private fun instruction(opened: SmGateway.Opened): String =
    input(opened, "instruction").trim().ifEmpty {
        input(opened, "query").substringAfter(REFINEMENT, "").lineSequence().firstOrNull { it.isNotBlank() }?.trim().orEmpty()
    }

private const val REFINEMENT = "【润色指令】"

/** The workflow's answer text: three suggestions built from the message, the expert and the instruction. */
private fun answerText(opened: SmGateway.Opened): String {
    val message = message(opened)
    val expert = input(opened, "expertId")
    val instruction = instruction(opened)
    val tail = if (instruction.isEmpty()) "" else "（按“$instruction”调整）"
    return buildJsonObject {
        putJsonArray("suggestions") {
            listOf(
                "共情回应" to "收到您说的“$message”，我很理解您的感受。",
                "推进下一步" to "关于“$message”，我这就帮您安排，您看可以吗？",
                "简短确认" to "好的，“$message”我记下了。",
            ).forEach { (strategy, text) ->
                addJsonObject {
                    put("strategy", strategy)
                    put("text", "[$expert] $text$tail")
                }
            }
        }
    }.toString()
}

private fun envelope(gateway: SmGateway, opened: SmGateway.Opened): JsonObject {
    val message = message(opened)
    val runId = opened.requestId
    val data = buildJsonObject {
        put("answer", answerText(opened))
        put("profile", "## 客户画像\n- 最近关注：$message")
        put("conversationId", "conv-$runId")
        put("messageId", "msg-$runId")
        put("workflowRunId", "run-$runId")
        put("taskId", "task-$runId")
        put("elapsedMs", 1)
    }
    return buildJsonObject {
        put("code", 0)
        put("msg", "success")
        put("data", gateway.seal(opened, data))
    }
}

private fun streamingResponse(gateway: SmGateway, opened: SmGateway.Opened): MockResponse {
    val events = StringBuilder()
    answerText(opened).chunked(STREAM_DELTA_CHARS).forEach { delta ->
        events.append("data: ").append(buildJsonObject { put("text", delta) }).append("\n\n")
    }
    events.append("data: ").append(envelope(gateway, opened)).append("\n\n")
    return MockResponse()
        .setResponseCode(200)
        .setHeader("Content-Type", "text/event-stream; charset=utf-8")
        // Not setChunkedBody: over HTTP/2 MockWebServer would send the chunk framing as body text.
        .setBody(events.toString())
}

private const val STREAM_DELTA_CHARS = 16

/** The multipart upload: answers an id derived from the uploaded bytes. */
private fun uploadResponse(request: RecordedRequest): MockResponse {
    val bytes = request.body.readByteArray()
    val digest = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    return jsonResponse(buildJsonObject {
        put("code", 0)
        putJsonObject("data") { put("uploadFileId", "upload_" + digest.take(32)) }
    })
}
