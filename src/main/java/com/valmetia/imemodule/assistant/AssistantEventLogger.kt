/*
 * Keeps a rolling log of assistant request events as a JSON array. The array is encrypted with
 * AES-GCM under an Android Keystore key and stored as one string in private SharedPreferences.
 * Each record call decrypts the whole array, appends one event object, trims it to the newest
 * entries, then re-encrypts and saves it. Public methods are synchronized, so read-modify-write
 * cycles on one instance don't interleave.
 */
package com.valmetia.imemodule.assistant

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.nio.charset.StandardCharsets
import java.security.KeyStore
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONArray
import org.json.JSONObject

class AssistantEventLogger(context: Context) {

    private val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    @Synchronized
    fun record(
        event: String,
        requestId: String,
        query: String? = null,
        answer: String? = null,
        status: String? = null,
        error: String? = null,
        workflowRunId: String? = null,
        taskId: String? = null,
        elapsedMs: Long? = null,
        details: Map<String, String> = emptyMap()
    ) {
        // If the stored value can't be decrypted or parsed, this starts from an empty array, and
        // the save below replaces the unreadable data.
        val events = readJson()
        events.put(
            JSONObject().apply {
                put("eventId", UUID.randomUUID().toString())
                put("event", event)
                put("requestId", requestId)
                put("createdAt", System.currentTimeMillis())
                query?.let { put("query", it) }
                answer?.let { put("answer", it) }
                status?.let { put("status", it) }
                error?.let { put("error", it) }
                workflowRunId?.let { put("workflowRunId", it) }
                taskId?.let { put("taskId", it) }
                elapsedMs?.let { put("elapsedMs", it) }
                // Details are written after the fixed fields, so a detail key such as "event"
                // overwrites that field; blank keys are skipped.
                details.forEach { (key, value) ->
                    if (key.isNotBlank()) put(key, value)
                }
            }
        )
        // Drops the oldest entries from the front: with 200 stored, appending makes 201, so index
        // 0 is removed once.
        while (events.length() > MAX_EVENTS) {
            events.remove(0)
        }
        // Encryption or storage failures are swallowed, so the event is silently lost and the
        // caller never sees an exception.
        runCatching {
            prefs.edit()
                .putString(EVENTS_KEY, encrypt(events.toString()))
                .apply()
        }
    }

    @Synchronized
    fun readEvents(): List<JSONObject> {
        val events = readJson()
        // Entries that aren't objects are skipped, and each object is re-parsed so callers get
        // independent copies.
        return (0 until events.length()).mapNotNull { index ->
            events.optJSONObject(index)?.let { JSONObject(it.toString()) }
        }
    }

    @Synchronized
    fun clear() {
        // Removes only the ciphertext; the Keystore key stays for later records.
        prefs.edit().remove(EVENTS_KEY).apply()
    }

    private fun readJson(): JSONArray {
        val encrypted = prefs.getString(EVENTS_KEY, null) ?: return JSONArray()
        return runCatching { JSONArray(decrypt(encrypted)) }.getOrDefault(JSONArray())
    }

    private fun encrypt(value: String): String {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, key())
        val encrypted = cipher.doFinal(value.toByteArray(StandardCharsets.UTF_8))
        // Stored format is base64(iv) + ":" + base64(ciphertext with tag), using the IV the cipher
        // chose for this encryption.
        return Base64.encodeToString(cipher.iv, Base64.NO_WRAP) + ":" +
            Base64.encodeToString(encrypted, Base64.NO_WRAP)
    }

    private fun decrypt(value: String): String {
        val parts = value.split(':', limit = 2)
        // A missing colon throws IllegalArgumentException, which readJson catches and turns into
        // an empty log.
        require(parts.size == 2)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(
            Cipher.DECRYPT_MODE,
            key(),
            GCMParameterSpec(GCM_TAG_LENGTH_BITS, Base64.decode(parts[0], Base64.NO_WRAP))
        )
        return String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)), StandardCharsets.UTF_8)
    }

    private fun key(): SecretKey {
        // The Keystore must be loaded before lookups; null means no load parameters.
        val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        (keyStore.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
        generator.init(
            KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build()
        )
        // The generated key is kept in the Keystore under the alias, so later calls reuse it
        // instead of regenerating.
        return generator.generateKey()
    }

    private companion object {
        const val PREFS_NAME = "assistant_event_log"
        const val EVENTS_KEY = "encrypted_events"
        const val MAX_EVENTS = 200
        const val KEY_ALIAS = "youzan_assistant_event_log"
        const val ANDROID_KEYSTORE = "AndroidKeyStore"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val GCM_TAG_LENGTH_BITS = 128
    }
}
