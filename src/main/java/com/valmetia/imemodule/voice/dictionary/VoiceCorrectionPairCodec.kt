/*
 * Converts correction pairs to and from a JSON array of objects holding source and target strings,
 * and holds the normalization the mapper also uses. Decoding normalizes every entry and drops
 * rejected ones, while encoding writes pairs unchanged. Null, blank or unparsable input decodes to
 * an empty list.
 */
package com.valmetia.imemodule.voice.dictionary

import com.valmetia.imemodule.voice.learning.VoiceCorrectionPair
import java.text.Normalizer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

object VoiceCorrectionPairCodec {

    /**
     * Counted in UTF-16 code units through String.length, after normalization.
     */
    private const val MAX_TEXT_CODE_UNITS = 40

    private val json = Json { ignoreUnknownKeys = true }

    fun encode(entries: List<VoiceCorrectionPair>): String = buildJsonArray {
        entries.forEach { pair ->
            addJsonObject {
                put("source", pair.source)
                put("target", pair.target)
            }
        }
    }.toString()

    fun decode(raw: String?): List<VoiceCorrectionPair> {
        if (raw.isNullOrBlank()) {
            return emptyList()
        }
        // One malformed element, such as a non-object or a non-primitive field, fails the whole
        // parse and yields an empty list rather than skipping that entry.
        return runCatching {
            json.parseToJsonElement(raw).jsonArray.mapNotNull { element ->
                val item = element.jsonObject
                // Missing fields become empty strings, which normalize then rejects.
                normalize(
                    VoiceCorrectionPair(
                        source = item["source"]?.jsonPrimitive?.content.orEmpty(),
                        target = item["target"]?.jsonPrimitive?.content.orEmpty(),
                    ),
                )
            }
        }.getOrDefault(emptyList())
    }

    /**
     * Returns null when either side is empty, when both sides are equal after normalization, or
     * when either side exceeds 40 code units.
     */
    fun normalize(pair: VoiceCorrectionPair): VoiceCorrectionPair? {
        val normalizedSource = pair.source.normalizeText()
        val normalizedTarget = pair.target.normalizeText()
        return if (
            normalizedSource.isNotEmpty() &&
            normalizedTarget.isNotEmpty() &&
            normalizedSource != normalizedTarget &&
            normalizedSource.length <= MAX_TEXT_CODE_UNITS &&
            normalizedTarget.length <= MAX_TEXT_CODE_UNITS
        ) {
            VoiceCorrectionPair(
                source = normalizedSource,
                target = normalizedTarget,
            )
        } else {
            null
        }
    }

    /**
     * NFKC folds compatibility forms such as full-width letters; zero-width space, joiners, word
     * joiner and BOM are then removed before trimming.
     */
    private fun String.normalizeText(): String =
        Normalizer.normalize(this, Normalizer.Form.NFKC)
            .replace(Regex("[\\u200B-\\u200D\\u2060\\uFEFF]"), "")
            .trim()
}
