/*
 * Keeps catalog experts, loaded from a SharedPreferences cache and refreshed over the network,
 * alongside custom experts read from a local store. initialize must run before anything else and
 * does its work once; refresh calls it, then decides under a mutex whether a fetch is due. A
 * fetched payload is persisted first and only then replaces the in-memory catalog. find
 * canonicalizes an id and searches catalog entries before custom ones.
 */
package com.valmetia.imemodule.expert

import android.content.Context
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/** Public expert catalog plus private custom items. */
object CommunicationExpertRepository {
    private const val cachePrefsName = "expert_catalog_v1"

    private const val cacheItemsKey = "items"

    private const val cacheFetchedAtKey = "fetched_at"

    private const val cacheSourceOriginKey = "source_origin"

    private const val catalogCacheWriteFailedMessage =
        "专家列表缓存失败，请重试"

    /**
     * A stored origin that differs from this value forces a fetch.
     */
    private const val catalogSourceOrigin = "https://keyboard.example"

    // Cached catalog is refetched once it is a week old.
    private const val catalogCacheMaxAgeMs = 604_800_000L

    @Volatile private var catalogExperts: List<CommunicationExpert> = emptyList()
    @Volatile private var customExperts: List<CommunicationExpert> = emptyList()
    @Volatile private var initialized = false
    @Volatile var hasSnapshot = false
        private set
    @Volatile var customLoadFailed = false
        private set
    /**
     * Serializes refreshes, so a caller queued behind a successful fetch sees the new fetch time
     * and skips fetching unless forced.
     */
    private val refreshMutex = Mutex()
    /**
     * Builds a new list on each read, with catalog entries first.
     */
    val experts: List<CommunicationExpert> get() = catalogExperts + customExperts

    @Synchronized fun initialize(context: Context) {
        if (initialized) return
        val appContext = context.applicationContext
        val prefs = appContext.getSharedPreferences(cachePrefsName, Context.MODE_PRIVATE)
        // A missing key parses as "[]"; a parse failure leaves the catalog empty and hasSnapshot
        // false.
        val cache = runCatching { ExpertCatalogClient.parseItems(prefs.getString(cacheItemsKey, "[]") ?: "") }
        // Because experts lists the catalog first, a catalog entry with a custom_ id would
        // otherwise win in find.
        catalogExperts = cache.getOrDefault(emptyList()).filterNot { it.id.startsWith("custom_") }
        reloadCustom(context)
        hasSnapshot = cache.isSuccess && prefs.contains(cacheFetchedAtKey)
        initialized = true
    }

    suspend fun refresh(context: Context, force: Boolean = false) {
        initialize(context)
        refreshMutex.withLock {
            val appContext = context.applicationContext
            val prefs = appContext.getSharedPreferences(cachePrefsName, Context.MODE_PRIVATE)
            val age = System.currentTimeMillis() - prefs.getLong(cacheFetchedAtKey, 0L)
            val cacheSource = catalogSourceOrigin
            // A fetch time of 0 means never fetched, so the age is huge and a fetch is due; a
            // clock set backwards gives a negative age, which also falls outside the range.
            val shouldFetch = force || !hasSnapshot || prefs.getString(cacheSourceOriginKey, null) != cacheSource || age !in 0L until catalogCacheMaxAgeMs
            if (!shouldFetch) return
            val (items, payload) = ExpertCatalogClient({ cacheSource }).fetch()
            // Items, source and fetch time are committed together.
            withContext(Dispatchers.IO) {
                // commit is synchronous and returns false on failure; throwing here keeps the
                // in-memory catalog matching the disk.
                if (!prefs.edit()
                    .putString(cacheItemsKey, payload)
                    .putString(cacheSourceOriginKey, cacheSource)
                    .putLong(cacheFetchedAtKey, System.currentTimeMillis())
                    .commit()
                ) throw IOException(catalogCacheWriteFailedMessage)
            }
            catalogExperts = items.filterNot { it.id.startsWith("custom_") }
            hasSnapshot = true
        }
    }

    /**
     * A null id returns null.
     */
    fun find(id: String?): CommunicationExpert? = id?.let(ExpertIdMigration::canonical)?.let { expertId -> experts.firstOrNull { it.id == expertId } }

    @Synchronized fun reloadCustom(context: Context) {
        // On failure the previous custom list stays in place.
        runCatching { CustomExpertStore(context).all().map(CustomExpertRecord::asExpert) }
            .onSuccess { customExperts = it; customLoadFailed = false }
            .onFailure { customLoadFailed = true }
    }
}

const val CONTENT_SOURCE_EXTRACTED = "extracted"

const val CONTENT_SOURCE_MANUAL = "manual"
