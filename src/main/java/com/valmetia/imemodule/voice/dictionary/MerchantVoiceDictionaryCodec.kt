/*
 * Converts a cache record to and from a JSON string. Encoding trims the phone and the names, drops
 * empty and duplicate names, and omits failureReason when it is null. Decoding applies the same
 * cleanup and fills in defaults for missing fields, so a round trip yields a normalized record
 * rather than an identical one.
 */
package com.valmetia.imemodule.voice.dictionary

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

object MerchantVoiceDictionaryCodec {

    /**
     * Unknown keys are ignored, so extra fields in stored text do not make decoding fail.
     */
    private val JSON = Json { ignoreUnknownKeys = true }

    fun encode(cache: MerchantVoiceDictionaryCache): String {
        return buildJsonObject {
            put("phone", cache.phone.trim())
            put("status", cache.status)
            put("dictNames", buildJsonArray {
                cache.dictionaryNames
                    .asSequence()
                    .map { it.trim() }
                    .filter { it.isNotEmpty() }
                    .distinct()
                    .forEach { add(JsonPrimitive(it)) }
            })
            put("updatedAtMs", cache.updatedAtMs)
            cache.failureReason?.let { put("failureReason", it) }
        }.toString()
    }

    fun decode(raw: String): MerchantVoiceDictionaryCache? {
        // Any parse or cast error yields null instead of throwing.
        return runCatching {
            val root = JSON.parseToJsonElement(raw) as? JsonObject ?: return@runCatching null
            val phone = (root["phone"] as? JsonPrimitive)?.contentOrNull?.trim().orEmpty()
            // A record without a non-empty phone is treated as unusable.
            if (phone.isEmpty()) return@runCatching null

            // Non-primitive and JSON null entries are skipped; for example, [" a ", "a", "", {}]
            // becomes [a].
            val dictNames = (root["dictNames"] as? JsonArray)
                .orEmpty()
                .mapNotNull { (it as? JsonPrimitive)?.contentOrNull?.trim() }
                .filter { it.isNotEmpty() }
                .distinct()

            MerchantVoiceDictionaryCache(
                phone = phone,
                status = (root["status"] as? JsonPrimitive)?.intOrNull ?: 0,
                dictionaryNames = dictNames,
                updatedAtMs = (root["updatedAtMs"] as? JsonPrimitive)?.longOrNull ?: 0L,
                failureReason = (root["failureReason"] as? JsonPrimitive)?.contentOrNull
                    ?.trim()?.takeIf { it.isNotEmpty() }
            )
        }.getOrNull()
    }
}
