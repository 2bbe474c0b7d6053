/*
 * Stores local knowledge bases as one JSON array string in private SharedPreferences and reads
 * them back as LocalKnowledgeBase values, newest first. Each write runs under a lock on the class
 * object, reads the full list through all(), rebuilds the array and replaces the stored string.
 * save keeps each expert id on at most one knowledge base by removing the saved item's experts
 * from every other entry. Callers can register preference listeners to react to these writes.
 */
package com.valmetia.imemodule.expert

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

class KnowledgeBaseStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun observe(listener: SharedPreferences.OnSharedPreferenceChangeListener) = prefs.registerOnSharedPreferenceChangeListener(listener)

    fun stopObserving(listener: SharedPreferences.OnSharedPreferenceChangeListener) = prefs.unregisterOnSharedPreferenceChangeListener(listener)

    /**
     * A stored string that fails to parse, or any entry without an id or title, makes the whole
     * call return an empty list. The list is sorted by updatedAt after that fallback.
     */
    fun all(): List<LocalKnowledgeBase> = runCatching {
        val array = JSONArray(prefs.getString(KEY_ITEMS, "[]"))
        (0 until array.length()).map { i ->
            val obj = array.getJSONObject(i)
            val id = obj.getString("id")
            val content = obj.optString("content")
            val sources = strings(obj.optJSONArray("sources"))
            // A PROCESSING entry whose id has no active generation task is reported as FAILED.
            // This only changes the value read here; the stored status stays the same.
            val status = obj.optString("generationStatus", "READY").let {
                if (it == "PROCESSING" && !KnowledgeGenerationTasks.isActive(obj.getString("id"))) "FAILED" else it
            }
            LocalKnowledgeBase(
                id,
                obj.getString("title"),
                content,
                sources,
                ExpertIdMigration.normalize(strings(obj.optJSONArray("expertIds"))),
                obj.optLong("updatedAt"),
                obj.optString("contentSource").takeIf { it == "extracted" || it == "manual" }
                    ?: if (sources.isEmpty()) if (content.isNotBlank()) "manual" else "extracted" else "extracted",
                status,
                obj.optString("generationError"),
            )
        }
    }.getOrDefault(emptyList()).sortedByDescending { it.updatedAt }

    /**
     * Each call re-reads and re-parses the whole store. A null id matches nothing, because every
     * parsed id comes from getString.
     */
    fun get(id: String?): LocalKnowledgeBase? = all().firstOrNull { it.id == id }

    fun save(item: LocalKnowledgeBase) = synchronized(KnowledgeBaseStore::class.java) {
        // Remove selected experts from every existing KB so the same expert cannot point to two KBs.
        val selected = ExpertIdMigration.normalize(item.expertIds).toSet()
        // Example: if KB A has experts [e1, e2] and B is saved with [e2], A keeps [e1]. The saved
        // item gets the current time, so all() lists it first.
        val updated = (all().filterNot { it.id == item.id }.map { existing ->
            existing.copy(expertIds = existing.expertIds.filterNot { it in selected })
        } + item.copy(expertIds = ExpertIdMigration.normalize(item.expertIds), updatedAt = System.currentTimeMillis()))
        val array = JSONArray()
        updated.forEach {
            array.put(JSONObject().apply {
                put("id", it.id)
                put("title", it.title)
                put("content", it.content)
                put("sources", JSONArray(it.sourceNames))
                put("expertIds", JSONArray(it.expertIds))
                put("updatedAt", it.updatedAt)
                put("contentSource", it.contentSource)
                put("generationStatus", it.generationStatus)
                put("generationError", it.generationError)
            })
        }
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so the next all() already sees the new list.
        prefs.edit().putString(KEY_ITEMS, array.toString()).apply()
    }

    /**
     * Blank content is ignored. The id comes from the expert, so later calls for the same expert
     * overwrite one entry. A null or blank generatedTitle falls back to the expert's name plus a
     * fixed suffix.
     */
    fun saveExpertContext(expert: CommunicationExpert, content: String, generatedTitle: String? = null) {
        val normalized = content.trim()
        if (normalized.isEmpty()) return
        save(LocalKnowledgeBase(
            id = "expert-context-${expert.id}",
            title = generatedTitle?.trim()?.takeIf { it.isNotEmpty() } ?: "${expert.name}补充资料",
            content = normalized,
            sourceNames = listOf("公开资料初始化"),
            expertIds = listOf(expert.id),
            updatedAt = System.currentTimeMillis(),
            contentSource = "manual",
        ))
    }

    fun delete(id: String) = synchronized(KnowledgeBaseStore::class.java) {
        // An unknown id rewrites the list unchanged.
        val remaining = all().filterNot { it.id == id }
        val array = JSONArray()
        remaining.forEach {
            array.put(JSONObject().apply {
                put("id", it.id)
                put("title", it.title)
                put("content", it.content)
                put("sources", JSONArray(it.sourceNames))
                put("expertIds", JSONArray(it.expertIds))
                put("updatedAt", it.updatedAt)
                put("contentSource", it.contentSource)
                put("generationStatus", it.generationStatus)
                put("generationError", it.generationError)
            })
        }
        prefs.edit().putString(KEY_ITEMS, array.toString()).apply()
    }

    /**
     * A null array gives an empty list. optString turns non-string elements into text, and blank
     * results are dropped.
     */
    private fun strings(array: JSONArray?): List<String> =
    (0 until (array?.length() ?: 0)).mapNotNull { array?.optString(it)?.takeIf(String::isNotBlank) }

    companion object {
        private const val PREFS = "knowledge_bases_v2"
        private const val KEY_ITEMS = "items"
    }
}
