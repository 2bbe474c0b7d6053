/*
 * Pulls suggestion rows from possibly truncated streamed JSON by regex. A strategy or styleHint
 * field opens a row, and text-like fields set the latest row's text.
 */
package com.valmetia.imemodule.assistant

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonPrimitive

object StreamingSuggestions {
    private val field = Regex(
        """\"(strategy|styleHint|text|文本|reply|content)\"\s*:\s*\"((?:[^\"\\]|\\.)*)"""
    )

    fun parse(raw: String): List<AssistantSuggestion> {
        val rows = mutableListOf<AssistantSuggestion>()
        field.findAll(raw).forEach { match ->
            val value = decodePrefix(match.groupValues[2])
            when (match.groupValues[1]) {
                "strategy", "styleHint" -> rows.add(AssistantSuggestion("", value))
                else -> {
                    // Text that arrives before any strategy gets an empty placeholder row.
                    if (rows.isEmpty()) rows.add(AssistantSuggestion("", ""))
                    val index = rows.lastIndex
                    rows[index] = rows[index].copy(text = value)
                }
            }
        }
        return rows.take(3)
    }

    private fun decodePrefix(value: String): String {
        val floor = maxOf(0, value.length - 6)
        for (length in value.length downTo floor) {
            val decoded = runCatching {
                Json.parseToJsonElement("\"${value.take(length)}\"").jsonPrimitive.content
            }.getOrNull()
            if (decoded != null) return decoded
        }
        return ""
    }
}
