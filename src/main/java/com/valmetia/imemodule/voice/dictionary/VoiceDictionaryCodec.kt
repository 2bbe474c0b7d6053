/*
 * Converts dictionary entries to and from a JSON array of objects with word, source and
 * createdAtMs fields, and merges batches of raw words into an existing entry list. Both decode and
 * mergeBatch pass each word through normalizeWord and then isValidWord, so stored and merged words
 * share one form. Decoding is lenient: bad input gives an empty list, and bad items are skipped.
 * Merging treats words as duplicates when their root-locale lowercase forms are equal.
 */
package com.valmetia.imemodule.voice.dictionary

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

object VoiceDictionaryCodec {
    /**
     * Counts code points rather than chars, so a surrogate pair counts as one toward the limit.
     */
    private const val MAX_WORD_CODE_POINTS = 64
    private val JSON = Json { ignoreUnknownKeys = true }

    /**
     * addedCount plus movedCount equals the number of distinct valid input words; invalidCount
     * counts every rejected raw word, repeats included.
     */
    data class BatchMergeResult(
        val entries: List<VoiceDictionaryEntry>,
        val addedCount: Int,
        val movedCount: Int,
        val invalidCount: Int,
    )

    fun encode(entries: List<VoiceDictionaryEntry>): String = buildJsonArray {
        entries.forEach { entry ->
            add(buildJsonObject {
                put("word", entry.word)
                put("source", entry.source.storageValue)
                put("createdAtMs", entry.createdAtMs)
            })
        }
    }.toString()

    fun decode(raw: String?): List<VoiceDictionaryEntry> {
        if (raw.isNullOrBlank()) return emptyList()
        // Any parse exception makes the whole call return an empty list, never partial data.
        return runCatching {
            // A top-level value that is not an array also yields an empty list.
            val array = JSON.parseToJsonElement(raw) as? JsonArray ?: return@runCatching emptyList()
            array.mapNotNull { element ->
                val item = element as? JsonObject ?: return@mapNotNull null
                // A missing or null word becomes empty and is then rejected by isValidWord.
                val word = normalizeWord((item["word"] as? JsonPrimitive)?.contentOrNull.orEmpty())
                if (!isValidWord(word)) return@mapNotNull null
                // An unknown source falls back to MANUAL, and a missing or non-integer createdAtMs
                // becomes 0; decode does not remove duplicate words.
                VoiceDictionaryEntry(
                    word = word,
                    source = VoiceDictionaryEntry.Source.fromStorage((item["source"] as? JsonPrimitive)?.contentOrNull.orEmpty()),
                    createdAtMs = (item["createdAtMs"] as? JsonPrimitive)?.longOrNull ?: 0L,
                )
            }
        }.getOrDefault(emptyList())
    }

    /**
     * Example: "  foo \t bar " becomes "foo bar".
     */
    fun normalizeWord(value: String): String = value.trim().replace(Regex("\\s+"), " ")

    /**
     * Callers pass normalized words, so the empty check also rejects input that was only
     * whitespace.
     */
    fun isValidWord(value: String): Boolean = value.isNotEmpty() &&
        value.codePointCount(0, value.length) <= MAX_WORD_CODE_POINTS &&
        value.none { it == '\n' || it == '\r' || it == '\u0000' }

    // Given words go to the front in input order, keeping an existing entry's source; older duplicates are dropped.
    fun mergeBatch(
        current: List<VoiceDictionaryEntry>,
        rawWords: List<String>,
        source: VoiceDictionaryEntry.Source,
        createdAtMs: Long,
    ): BatchMergeResult {
        // If current holds words that differ only in case, associateBy keeps the later one.
        val currentByKey = current.associateBy { it.word.lowercase(java.util.Locale.ROOT) }
        var invalid = 0
        val processed = mutableSetOf<String>()
        val prepared = rawWords.mapNotNull { raw ->
            val word = normalizeWord(raw)
            if (!isValidWord(word)) {
                invalid++
                return@mapNotNull null
            }
            val key = word.lowercase(java.util.Locale.ROOT)
            // Repeats are compared ignoring case, and the spelling of the first occurrence is
            // kept.
            if (!processed.add(key)) return@mapNotNull null
            word
        }
        val promoted = prepared.mapIndexed { index, word ->
            val existing = currentByKey[word.lowercase(java.util.Locale.ROOT)]
            // Timestamps step down by index so earlier inputs get larger values: with createdAtMs
            // 1000, three words get 1000, 999 and 998. The new spelling replaces the old one, but
            // the existing source is kept.
            VoiceDictionaryEntry(word, existing?.source ?: source, createdAtMs - index)
        }
        val promotedKeys = prepared.mapTo(mutableSetOf()) { it.lowercase(java.util.Locale.ROOT) }
        // Current entries whose key was promoted are removed from the tail, so a promoted word is
        // not listed twice.
        return BatchMergeResult(
            entries = promoted + current.filterNot { it.word.lowercase(java.util.Locale.ROOT) in promotedKeys },
            addedCount = prepared.count { currentByKey[it.lowercase(java.util.Locale.ROOT)] == null },
            movedCount = prepared.count { currentByKey[it.lowercase(java.util.Locale.ROOT)] != null },
            invalidCount = invalid,
        )
    }
}
