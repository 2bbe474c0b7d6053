/*
 * Persists one cached dictionary record in private shared preferences under a single key, using
 * the codec to encode and decode it. Because only one record is kept, saving for another phone
 * replaces the previous record. Load returns the record only when its stored phone equals the
 * trimmed argument. Every method is synchronized on the store instance.
 */
package com.valmetia.imemodule.voice.dictionary

import android.content.Context
import android.content.SharedPreferences

class MerchantVoiceDictionaryCacheStore(context: Context) {

    private val preferences: SharedPreferences = context.applicationContext
        .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    @Synchronized
    fun load(phone: String): MerchantVoiceDictionaryCache? {
        val normalizedPhone = phone.trim()
        if (normalizedPhone.isEmpty()) {
            return null
        }
        val raw = preferences.getString(KEY_CACHE, null) ?: return null
        return MerchantVoiceDictionaryCodec.decode(raw)
            ?.takeIf { it.phone == normalizedPhone }
    }

    @Synchronized
    fun save(cache: MerchantVoiceDictionaryCache) {
        // The codec would store a blank phone as empty, and decode then rejects it.
        require(cache.phone.isNotBlank()) { "phone must not be empty" }
        preferences.edit()
            .putString(KEY_CACHE, MerchantVoiceDictionaryCodec.encode(cache))
            .apply()
    }

    @Synchronized
    fun clear() {
        preferences.edit()
            .remove(KEY_CACHE)
            .apply()
    }

    companion object {
        private const val PREFERENCES_NAME = "merchant_voice_dictionary"
        private const val KEY_CACHE = "cache_v1"
    }
}
