/*
 * Stores voice correction pairs as a single encoded string in private shared preferences, using
 * VoiceCorrectionPairCodec for decoding, encoding and per-pair normalization. Pairs are merged by
 * a normalized source key and removed by a normalized target key; both keys fold compatibility
 * forms, surrounding spaces and case. Every write re-encodes the whole list and applies it
 * asynchronously. Upserts keep at most MAX_ENTRIES pairs with the changed ones in front, and both
 * mutators return only the pairs they actually changed or removed.
 */
package com.valmetia.imemodule.voice.dictionary

import android.content.Context
import android.content.SharedPreferences
import com.valmetia.imemodule.voice.learning.VoiceCorrectionPair
import java.text.Normalizer
import java.util.Locale

class VoiceCorrectionPairStore(context: Context) {
    /**
     * The application context is used so the store does not hold on to an activity or service
     * context.
     */
    private val preferences: SharedPreferences = context.applicationContext.getSharedPreferences(
        PREFERENCES_NAME,
        Context.MODE_PRIVATE,
    )

    fun entries(): List<VoiceCorrectionPair> {
        return VoiceCorrectionPairCodec.decode(preferences.getString(KEY_ENTRIES, null))
    }

    /**
     * Returns the normalized pairs that are new or differ from the stored pair with the same
     * source, ordered by their last occurrence in rawPairs. Nothing is written when no pair
     * changed.
     */
    fun upsertAll(rawPairs: List<VoiceCorrectionPair>): List<VoiceCorrectionPair> {
        if (rawPairs.isEmpty()) {
            return emptyList()
        }
        val current = entries()
        val merged = LinkedHashMap<String, VoiceCorrectionPair>()
        current.forEach { pair ->
            merged[sourceKey(pair.source)] = pair
        }
        val changed = mutableListOf<VoiceCorrectionPair>()
        rawPairs.forEach { rawPair ->
            val pair = VoiceCorrectionPairCodec.normalize(rawPair) ?: return@forEach
            val key = sourceKey(pair.source)
            // A pair identical to the stored one counts as no change, so re-sending known pairs
            // writes nothing.
            if (merged[key] == pair) {
                return@forEach
            }
            merged[key] = pair
            // A later raw pair with the same source replaces the earlier one in changed, so each
            // key appears once.
            changed.removeAll { sourceKey(it.source) == key }
            changed += pair
        }
        if (changed.isEmpty()) {
            return emptyList()
        }
        val updatedKeys = changed.mapTo(hashSetOf()) { sourceKey(it.source) }
        // Changed pairs come first, most recent first; the others keep their order.
        val next = (changed.asReversed() + merged.values.filterNot {
            sourceKey(it.source) in updatedKeys
        })
            .take(MAX_ENTRIES)
        preferences.edit().putString(KEY_ENTRIES, VoiceCorrectionPairCodec.encode(next)).apply()
        return changed
    }

    /**
     * Deletes each stored pair whose normalized target matches any given target and returns the
     * deleted pairs in stored order. Nothing is written when none match.
     */
    fun removeTargets(rawTargets: Collection<String>): List<VoiceCorrectionPair> {
        val targetKeys = rawTargets.mapTo(hashSetOf(), ::targetKey)
        if (targetKeys.isEmpty()) {
            return emptyList()
        }
        val current = entries()
        val removed = current.filter { targetKey(it.target) in targetKeys }
        if (removed.isNotEmpty()) {
            preferences.edit()
                .putString(KEY_ENTRIES, VoiceCorrectionPairCodec.encode(current - removed.toSet()))
                .apply()
        }
        return removed
    }

    companion object {
        private const val PREFERENCES_NAME = "voice_correction_pairs"
        private const val KEY_ENTRIES = "entries_v1"
        private const val MAX_ENTRIES = 200

        private fun sourceKey(value: String): String = normalizeKey(value)

        private fun targetKey(value: String): String = normalizeKey(value)

        /**
         * For example, " ＡＢＣ " and "abc" produce the same key.
         */
        private fun normalizeKey(value: String): String {
            return Normalizer.normalize(value, Normalizer.Form.NFKC)
                .trim()
                .lowercase(Locale.ROOT)
        }
    }
}
