/*
 * Keeps a voice dictionary as an encoded entry list in private SharedPreferences, plus a second
 * key holding the words added by the most recent auto-learn batch. Each mutating method reads the
 * whole list through entries(), builds a new list and writes it back whole through write(). Words
 * are compared case-insensitively using Locale.ROOT lowercase. The methods are @Synchronized, so
 * read-modify-write sequences on one instance do not interleave, and apply() makes each write
 * visible in memory before the disk write finishes.
 */
package com.valmetia.imemodule.voice.dictionary

import android.content.Context
import android.content.SharedPreferences
import java.util.Locale
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.contentOrNull

class VoiceDictionaryStore(context: Context) {
    private val preferences: SharedPreferences = context.applicationContext.getSharedPreferences(
        PREFERENCES_NAME,
        Context.MODE_PRIVATE,
    )

    @Synchronized
    fun entries(): List<VoiceDictionaryEntry> {
        // Sorting by createdAtMs puts the newest first, so callers see that order no matter how
        // the list was stored.
        return VoiceDictionaryCodec.decode(preferences.getString(KEY_ENTRIES, null))
            .sortedByDescending { it.createdAtMs }
    }

    @Synchronized
    fun add(
        rawWord: String,
        source: VoiceDictionaryEntry.Source = VoiceDictionaryEntry.Source.MANUAL,
        createdAtMs: Long = System.currentTimeMillis(),
    ): AddVoiceDictionaryWordResult {
        val word = VoiceDictionaryCodec.normalizeWord(rawWord)
        if (!VoiceDictionaryCodec.isValidWord(word)) {
            return AddVoiceDictionaryWordResult.INVALID
        }

        val current = entries()
        val key = word.lowercase(Locale.ROOT)
        // The match ignores case: adding "Hello" when "hello" is stored returns DUPLICATE and
        // leaves the stored entry unchanged.
        if (current.any { it.word.lowercase(Locale.ROOT) == key }) {
            return AddVoiceDictionaryWordResult.DUPLICATE
        }
        // The new entry is prepended, and entries() sorts again on the next read.
        write(listOf(VoiceDictionaryEntry(word, source, createdAtMs)) + current)
        return AddVoiceDictionaryWordResult.ADDED
    }

    @Synchronized
    fun upsertAll(
        rawWords: List<String>,
        source: VoiceDictionaryEntry.Source = VoiceDictionaryEntry.Source.MANUAL,
        createdAtMs: Long = System.currentTimeMillis(),
    ): UpsertVoiceDictionaryWordsResult {
        val merged = VoiceDictionaryCodec.mergeBatch(
            current = entries(),
            rawWords = rawWords,
            source = source,
            createdAtMs = createdAtMs,
        )
        // The merge result is compared with a fresh read, so nothing is written when mergeBatch
        // produced an equal list. List equality also counts order, so a reordering alone still
        // triggers a write.
        if (merged.entries != entries()) {
            write(merged.entries)
        }
        return UpsertVoiceDictionaryWordsResult(
            addedCount = merged.addedCount,
            movedCount = merged.movedCount,
            invalidCount = merged.invalidCount,
        )
    }

    @Synchronized
    fun learnAll(
        rawWords: List<String>,
        createdAtMs: Long = System.currentTimeMillis(),
    ): LearnVoiceDictionaryWordsResult {
        val current = entries()
        val existingKeys = current.mapTo(mutableSetOf()) { it.word.lowercase(Locale.ROOT) }
        val seenInBatch = mutableSetOf<String>()
        val normalizedWords = rawWords.mapNotNull { rawWord ->
            val word = VoiceDictionaryCodec.normalizeWord(rawWord)
            val key = word.lowercase(Locale.ROOT)
            // Invalid words and case-insensitive repeats within the batch are dropped, so ["Foo",
            // "foo"] keeps only "Foo".
            if (!VoiceDictionaryCodec.isValidWord(word) || !seenInBatch.add(key)) null else word
        }
        val merged = VoiceDictionaryCodec.mergeBatch(
            current = current,
            rawWords = normalizedWords,
            source = VoiceDictionaryEntry.Source.AUTO,
            createdAtMs = createdAtMs,
        )
        // A word already stored under any source is not reported. With "kotlin" stored and the
        // batch ["Kotlin", "Room"], only "Room" is reported.
        val addedWords = normalizedWords.filter { it.lowercase(Locale.ROOT) !in existingKeys }
        // With no new words the method returns without writing, so any reordering from mergeBatch
        // is discarded and the stored record of the last batch is kept.
        if (addedWords.isEmpty()) {
            return LearnVoiceDictionaryWordsResult(addedWords = emptyList())
        }

        write(merged.entries)
        // The record is replaced with only this batch's new words, stored as a JSON array of
        // strings.
        preferences.edit().putString(KEY_LAST_AUTO_LEARNED, buildJsonArray { addedWords.forEach { this.add(it) } }.toString()).apply()
        return LearnVoiceDictionaryWordsResult(addedWords = addedWords)
    }

    // Only words that are still stored as auto-learned entries are reported.
    @Synchronized
    fun lastAutoLearnedWords(): List<String> {
        // A missing or unparsable stored value, or one that is not an array, gives an empty list.
        val storedWords = preferences.getString(KEY_LAST_AUTO_LEARNED, null)?.let { stored ->
            runCatching { Json.parseToJsonElement(stored) as? JsonArray }.getOrNull()
                ?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
                .orEmpty()
        }.orEmpty()
        val storedKeys = storedWords.mapTo(mutableSetOf()) { it.lowercase(Locale.ROOT) }
        // The result follows entries() order (newest first), not the stored order, and drops words
        // that were since removed.
        return entries()
            .filter { it.source == VoiceDictionaryEntry.Source.AUTO && it.word.lowercase(Locale.ROOT) in storedKeys }
            .map { it.word }
    }

    @Synchronized
    fun undoLastAutoLearned(): List<String> {
        return undoAutoLearned(lastAutoLearnedWords())
    }

    @Synchronized
    fun undoAutoLearned(words: List<String>): List<String> {
        val removeKeys = words.mapTo(mutableSetOf()) { it.lowercase(Locale.ROOT) }
        // Empty input returns at once and leaves the stored record untouched.
        if (removeKeys.isEmpty()) return emptyList()

        val current = entries()
        val removedEntries = current.filter { it.source == VoiceDictionaryEntry.Source.AUTO && it.word.lowercase(Locale.ROOT) in removeKeys }
        if (removedEntries.isNotEmpty()) {
            // Only AUTO entries are removed, so a manual entry with the same word stays.
            write(current.filterNot { it.source == VoiceDictionaryEntry.Source.AUTO && it.word.lowercase(Locale.ROOT) in removeKeys })
        }
        // Removed words are filtered out of the record, and the key is deleted once nothing is
        // left.
        val storedWordsAfterRemoval = lastAutoLearnedWords().filterNot { it.lowercase(Locale.ROOT) in removeKeys }
        preferences.edit().apply {
            if (storedWordsAfterRemoval.isEmpty()) remove(KEY_LAST_AUTO_LEARNED) else putString(KEY_LAST_AUTO_LEARNED, buildJsonArray { storedWordsAfterRemoval.forEach { this.add(it) } }.toString())
        }.apply()
        return removedEntries.map { it.word }
    }

    @Synchronized
    fun remove(word: String): Boolean {
        // The word is normalized the same way as on add, so it matches the stored form under any
        // source.
        val key = VoiceDictionaryCodec.normalizeWord(word).lowercase(Locale.ROOT)
        val current = entries()
        val updated = current.filterNot { it.word.lowercase(Locale.ROOT) == key }
        // An unchanged size means no entry matched, so the method returns false without writing.
        if (updated.size == current.size) return false
        write(updated)
        return true
    }

    fun recentWords(): List<String> = entries().map { it.word }

    private fun write(entries: List<VoiceDictionaryEntry>) {
        preferences.edit()
            .putString(KEY_ENTRIES, VoiceDictionaryCodec.encode(entries))
            .apply()
    }

    companion object {
        private const val PREFERENCES_NAME = "voice_dictionary"
        private const val KEY_ENTRIES = "entries_v1"
        private const val KEY_LAST_AUTO_LEARNED = "last_auto_learned_v1"
    }
}
