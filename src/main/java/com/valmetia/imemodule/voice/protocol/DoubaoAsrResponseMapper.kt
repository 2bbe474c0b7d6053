/*
 * Turns a server frame into a transcript result. parse diverts error frames into a failed Result
 * carrying the provider code and message, and returns success(null) when the frame has no body.
 * Otherwise it decodes the body as JSON and hands it to map, and any parse error becomes a
 * failure.
 */
package com.valmetia.imemodule.voice.protocol

import com.valmetia.imemodule.voice.model.VoiceTranscript
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

internal object DoubaoAsrResponseMapper {
    private val json = Json {
        ignoreUnknownKeys = true
    }

    fun parse(frame: ByteArray): Result<VoiceTranscript?> {
        if (DoubaoAsrFrameCodec.messageType(frame) == DoubaoAsrFrameCodec.SERVER_ERROR_RESPONSE) {
            val error = DoubaoAsrFrameCodec.errorPayload(frame)
            return Result.failure(DoubaoAsrServiceException(error?.first, error?.second))
        }

        val payload = DoubaoAsrFrameCodec.responsePayload(frame) ?: return Result.success(null)
        return runCatching {
            val root = json.parseToJsonElement(payload.decodeToString()).jsonObject
            map(root)
        }
    }

    internal fun map(root: JsonObject): VoiceTranscript? {
        val result = root["result"]
        // Utterances nested under result win over top-level ones; missing or non-array values fall
        // back to an empty array.
        val utterances = when {
            result is JsonObject && result["utterances"] is JsonArray -> result["utterances"]?.jsonArray
            root["utterances"] is JsonArray -> root["utterances"]?.jsonArray
            else -> null
        } ?: JsonArray(emptyList())

        // Text falls back in order: result text (or the joined texts of a result array), then
        // joined utterance texts, then top-level text; a blank result moves on to the next source.
        val text = when (result) {
            is JsonObject -> result.string("text")
            is JsonArray -> result.joinToString(separator = "") { it.asObject()?.string("text").orEmpty() }
            else -> null
        }.orEmpty().ifBlank {
            utterances.joinToString(separator = "") { it.asObject()?.string("text").orEmpty() }
        }.ifBlank {
            root.string("text").orEmpty()
        }.trim()

        if (text.isEmpty()) return null

        val definiteValues = utterances.mapNotNull { it.asObject()?.boolean("definite") }
        val isFinal = when {
            // Definite flags decide only when at least one utterance has one, and then every
            // utterance must have it set to true: three utterances with two true flags give 2 !=
            // 3, so the result is false.
            definiteValues.isNotEmpty() -> definiteValues.size == utterances.size && definiteValues.all { it }
            root.boolean("is_final") == true || root.boolean("final") == true -> true
            result is JsonObject && result.boolean("is_final") == true -> true
            else -> false
        }

        return VoiceTranscript(text = text, isFinal = isFinal)
    }

    private fun JsonElement.asObject(): JsonObject? = this as? JsonObject

    private fun JsonObject.string(key: String): String? {
        // Reading a non-primitive value here throws, which parse reports as a failure.
        return this[key]?.jsonPrimitive?.contentOrNull
    }

    private fun JsonObject.boolean(key: String): Boolean? {
        return this[key]?.jsonPrimitive?.booleanOrNull
    }
}
