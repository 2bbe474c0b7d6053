/*
 * Wraps JSON request bodies in an encrypted envelope and unwraps flagged responses. ensureConfig
 * loads a map of key ids to public keys from the origin into publicKeys, and encryptRequest fails
 * until that map is non-empty. Each encryptRequest stores a fresh session key under a new request
 * id in sessionKeys. decryptResponse removes that key using the id echoed in the response, so each
 * key serves one reply.
 */
package com.valmetia.imemodule.network

import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.Volatile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.OkHttpClient
import okhttp3.Request

class YouzanEncryptionClient(
    private val originProvider: () -> String,
    suppliedClient: OkHttpClient? = null,
) {
    /**
     * Built on first use, so a default client is only created when none was supplied.
     */
    private val client by lazy { suppliedClient ?: OkHttpClient() }
    /**
     * Entries leave only when a flagged response carries their id; requests that never get one
     * keep their key here.
     */
    private val sessionKeys = ConcurrentHashMap<String, String>()
    /**
     * The map is replaced whole and never mutated, so a volatile read in encryptRequest sees a
     * complete map without taking the mutex.
     */
    @Volatile
    private var publicKeys: Map<String, String> = emptyMap()
    private val configMutex = Mutex()

    suspend fun ensureConfig(refresh: Boolean = false): Boolean {
        if (!refresh && publicKeys.isNotEmpty()) {
            return true
        }
        return withContext(Dispatchers.IO) {
            configMutex.withLock {
                // Re-checked under the lock so callers that queued behind a fetch reuse its result
                // instead of fetching again.
                if (refresh || publicKeys.isEmpty()) {
                    fetchConfig()
                } else {
                    true
                }
            }
        }
    }

    private fun fetchConfig(): Boolean {
        val request = Request.Builder()
            .url(endpoint(CONFIG_PATH))
            .get()
            .build()
        // Blocking call, hence the IO dispatcher in ensureConfig; network exceptions propagate,
        // while only body parsing is caught.
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return false
            val root = runCatching {
                JSON.parseToJsonElement(response.body?.string().orEmpty()).jsonObject
            }.getOrNull() ?: return false
            // Accepts both a wrapped {"data":{kid:key}} body and a flat {kid:key} body.
            val keyObject = (root["data"] as? JsonObject) ?: root
            val keys = keyObject.mapNotNull { (kid, value) ->
                val key = (value as? JsonPrimitive)?.contentOrNull?.trim()
                if (key.isNullOrEmpty()) null else kid to key
            }.toMap()
            // An empty result keeps the previously cached keys.
            if (keys.isEmpty()) return false
            publicKeys = keys
            return true
        }
    }

    fun encryptRequest(data: JsonObject): JsonObject {
        val keys = publicKeys
        require(keys.isNotEmpty()) { "Youzan encryption config is unavailable" }
        // toMap preserves insertion order, so this is the last usable key in the server's JSON
        // order.
        val kid = keys.keys.last()
        val sessionKey = randomHex(16)
        // Base-36 milliseconds followed by 16 hex characters.
        val requestId = System.currentTimeMillis().toString(36) + randomHex(8)
        sessionKeys[requestId] = sessionKey
        val iv = randomHex(12)
        return buildJsonObject {
            put(DATA, YouzanSmCrypto.sm4GcmEncrypt(data.toString().encodeToByteArray(), sessionKey, iv))
            put(IV, iv)
            put(KEY, YouzanSmCrypto.sm2Encrypt(sessionKey, keys.getValue(kid)))
            put(KID, kid)
            put(REQUEST_ID, requestId)
        }
    }

    fun decryptResponse(payload: JsonObject): JsonObject {
        // The flag may arrive as a number or as a numeric string.
        val flag = payload[FLAG]?.jsonPrimitive?.intOrNull
            ?: payload[FLAG]?.jsonPrimitive?.contentOrNull?.toIntOrNull()
        // A 1 or "1" triggers decryption; a missing, 0 or non-numeric flag returns the payload
        // unchanged.
        if (flag != 1) return payload
        val requestId = payload.string(REQUEST_ID) ?: error("Encrypted response is missing $REQUEST_ID")
        // Removing the entry makes a second response with the same id fail.
        val sessionKey = sessionKeys.remove(requestId)
            ?: error("No session key for requestId=$requestId")
        val data = payload.string(DATA) ?: error("Encrypted response is missing $DATA")
        val iv = payload.string(IV) ?: error("Encrypted response is missing $IV")
        return JSON.parseToJsonElement(
            YouzanSmCrypto.sm4GcmDecrypt(data, sessionKey, iv),
        ).jsonObject
    }

    private fun endpoint(path: String): String {
        val origin = originProvider().trim().removeSuffix("/")
        require(origin.startsWith("http://") || origin.startsWith("https://")) {
            "Encryption endpoint must use http or https"
        }
        return origin + path
    }

    private fun randomHex(bytes: Int): String =
        ByteArray(bytes).also { SecureRandom().nextBytes(it) }.toHex()

    private fun JsonObject.string(key: String): String? {
        // Missing, non-primitive, JSON null and blank values all yield null.
        val primitive = this[key] as? JsonPrimitive ?: return null
        return primitive.contentOrNull?.trim()?.takeIf { it.isNotEmpty() }
    }

    private companion object {
        const val CONFIG_PATH = "/basic/security-config"
        const val FLAG = "x-e-e"
        const val REQUEST_ID = "x-e-r"
        const val KEY = "x-e-k"
        const val DATA = "x-e-d"
        const val IV = "x-e-i"
        const val KID = "x-e-t"
        val JSON = Json { ignoreUnknownKeys = true }

        /**
         * Masking with 0xff turns a byte of -1 into "ff" rather than a sign-extended value.
         */
        fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }
}
