package com.valmetia.imemodule.expert

import android.os.SystemClock
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Asks the knowledge service's model to build a knowledge document (`<base>/v1/chat-messages`,
 * streamed as server-sent events). The first event means the request was accepted; the answer is
 * the text of the message events up to message_end.
 */
class KnowledgeGenerationClient(
    private val getBaseUrl: () -> String,
    private val getConversationId: () -> String,
    private val getUserName: () -> String,
    // Named by the caller beside the knowledge service; generation itself needs only the latter.
    private val getVoiceBaseUrl: () -> String,
    private val getAccessToken: () -> String?,
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(180, TimeUnit.SECONDS)
        .build(),
) {
    suspend fun generate(
        task: String,
        expertName: String,
        query: String,
        allowPublicInfo: Boolean,
        onAccepted: () -> Unit,
    ): KnowledgeGenerationResult = withContext(Dispatchers.IO) {
        val startedAt = SystemClock.elapsedRealtime()
        val body = buildJsonObject {
            put("inputs", buildJsonObject {
                put("task", task)
                put("expert_name", expertName)
                put("allow_public_info", allowPublicInfo)
            })
            put("query", query)
            put("response_mode", "streaming")
            put("conversation_id", getConversationId())
            put("user", getUserName())
        }
        val request = Request.Builder()
            .url(getBaseUrl().trimEnd('/') + "/v1/chat-messages")
            .header("Accept", "text/event-stream")
            .post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
        getAccessToken()?.takeIf { it.isNotBlank() }?.let { request.header("Authorization", "Bearer $it") }
        client.newCall(request.build()).execute().use { response ->
            if (!response.isSuccessful) throw IOException("知识库生成失败（HTTP ${response.code}）")
            val source = response.body?.source() ?: throw IOException("知识库生成失败：服务无响应")
            val answer = StringBuilder()
            var accepted = false
            while (true) {
                val line = source.readUtf8Line() ?: break
                if (!line.startsWith("data:")) continue
                val event = Json.parseToJsonElement(line.removePrefix("data:").trim()) as? JsonObject ?: continue
                if (!accepted) {
                    accepted = true
                    onAccepted()
                }
                when (event["event"]?.jsonPrimitive?.contentOrNull) {
                    "message", "agent_message" -> answer.append(event["answer"]?.jsonPrimitive?.contentOrNull.orEmpty())
                    "error" -> throw IOException(event["message"]?.jsonPrimitive?.contentOrNull ?: "知识库生成失败")
                    "message_end" -> break
                }
            }
            if (answer.isBlank()) throw IOException("知识库生成失败：结果为空")
            KnowledgeGenerationResult(answer.toString(), SystemClock.elapsedRealtime() - startedAt)
        }
    }

    companion object {
        /**
         * The answer is a markdown document; a leading `# ` line is its title and the rest its
         * content. Without such a line the whole answer is the content.
         */
        fun parseDocument(answer: String): GeneratedKnowledgeDocument {
            val text = answer.trim()
            val first = text.lineSequence().firstOrNull().orEmpty()
            if (!first.startsWith("# ")) return GeneratedKnowledgeDocument(null, text)
            return GeneratedKnowledgeDocument(first.removePrefix("# ").trim().ifEmpty { null }, text.substringAfter('\n', "").trim())
        }
    }
}
