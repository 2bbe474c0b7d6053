package com.valmetia.imemodule.assistant

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Reads the finished workflow answer into suggestion rows: a JSON array of objects, or an object
 * holding it under "suggestions" or "replies", with the same keys StreamingSuggestions reads while
 * the answer streams in (strategy or styleHint; text, 文本, reply or content).
 */
object AssistantAnswerParser {
    private val textKeys = listOf("text", "文本", "reply", "content")
    private val hintKeys = listOf("strategy", "styleHint")

    @Throws(CommunicationAssistantException::class)
    fun parse(answer: String): List<AssistantSuggestion> {
        // Text around the JSON (a markdown fence, a lead-in line) is skipped.
        val start = answer.indexOfFirst { it == '[' || it == '{' }
        val end = answer.indexOfLast { it == ']' || it == '}' }
        val root = if (start in 0 until end) {
            runCatching { Json.parseToJsonElement(answer.substring(start, end + 1)) }.getOrNull()
        } else {
            null
        }
        val rows = when (root) {
            is JsonArray -> root
            is JsonObject -> (root["suggestions"] ?: root["replies"]) as? JsonArray
            else -> null
        }
        val suggestions = rows.orEmpty().mapNotNull { row ->
            val item = row as? JsonObject ?: return@mapNotNull null
            val text = item.firstText(textKeys)?.trim().orEmpty()
            if (text.isEmpty()) null else AssistantSuggestion(text, item.firstText(hintKeys)?.trim().orEmpty())
        }
        if (suggestions.isEmpty()) throw CommunicationAssistantException("生成结果格式异常，请重试", errorCode = "invalid_response")
        // As in the streamed rows, at most three are kept.
        return suggestions.take(3)
    }

    private fun JsonObject.firstText(keys: List<String>): String? =
        keys.firstNotNullOfOrNull { key -> (this[key] as? JsonPrimitive)?.contentOrNull }
}
