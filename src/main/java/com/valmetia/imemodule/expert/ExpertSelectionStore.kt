/*
 * Stores the chosen experts, the active expert and per-expert "context done" flags in private
 * SharedPreferences. Selected ids are kept as one comma-joined string. They are normalized to
 * canonical ids and capped at MAX_EXPERTS on both write and read, so legacy slugs in older data
 * still resolve. Experts are looked up through CommunicationExpertRepository, which the
 * constructor initializes first, and ids it cannot find drop out of selectedExperts. Flags use
 * keys of the form context:<id> and are read under both the canonical and the legacy id.
 */
package com.valmetia.imemodule.expert

import android.content.Context
import android.content.SharedPreferences

class ExpertSelectionStore(context: Context) {
    companion object {
        const val MAX_EXPERTS = 3
        private const val PREFS = "communication_experts_v2"
        private const val KEY_SELECTED = "selected_ids"
        private const val KEY_ACTIVE = "active_id"
    }

    private val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    init {
        CommunicationExpertRepository.initialize(context)
    }

    fun observe(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
        prefs.registerOnSharedPreferenceChangeListener(listener)
    }

    fun stopObserving(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
        prefs.unregisterOnSharedPreferenceChangeListener(listener)
    }

    /**
     * A missing key yields "", which splits to [""], which normalize drops, so the result is an
     * empty list.
     */
    fun selectedIds(): List<String> =
        ExpertIdMigration.normalize((prefs.getString(KEY_SELECTED, "") ?: "").split(','))
            .take(MAX_EXPERTS)

    fun selectedExperts(): List<CommunicationExpert> =
        selectedIds().mapNotNull(CommunicationExpertRepository::find)

    fun saveSelected(ids: List<String>) {
        prefs.edit()
            .putString(KEY_SELECTED, ExpertIdMigration.normalize(ids).take(MAX_EXPERTS).joinToString(","))
            .apply()
    }

    fun removeExpert(id: String) {
        val canonical = ExpertIdMigration.canonical(id)
        val remaining = selectedIds().filterNot { it == canonical }
        // The remaining ids are already normalized and capped, so they are written back as they
        // are.
        val editor = prefs.edit().putString(KEY_SELECTED, remaining.joinToString(",")).remove("context:$canonical")
        // Also clears the flag stored under the legacy slug, matching the fallback read in
        // contextCompleted.
        ExpertIdMigration.legacy(canonical)?.let { editor.remove("context:$it") }
        // The stored active id may be a legacy slug, so it is compared in canonical form and
        // cleared only when it names the removed expert.
        if (prefs.getString(KEY_ACTIVE, null)?.let { ExpertIdMigration.canonical(it) } == canonical) editor.remove(KEY_ACTIVE)
        editor.apply()
    }

    fun hasSelection(): Boolean = selectedIds().isNotEmpty()

    fun contextCompleted(expertId: String): Boolean {
        val canonical = ExpertIdMigration.canonical(expertId)
        return prefs.getBoolean("context:$canonical", false) ||
            ExpertIdMigration.legacy(canonical)?.let { prefs.getBoolean("context:$it", false) } == true
    }

    fun markContextCompleted(expertId: String) {
        // Writes only the canonical key; a flag already stored under the legacy slug stays
        // readable through contextCompleted.
        prefs.edit().putBoolean("context:${ExpertIdMigration.canonical(expertId)}", true).apply()
    }

    fun nextContextExpert(): CommunicationExpert? =
        selectedExperts().firstOrNull { it.requiresContext && !contextCompleted(it.id) }

    /**
     * The stored active id counts only if the repository finds it and it is still selected.
     * Otherwise the first selected expert is used, or null when there is none.
     */
    fun activeExpert(): CommunicationExpert? =
        selectedExperts().let { selected ->
            CommunicationExpertRepository.find(prefs.getString(KEY_ACTIVE, null))
                ?.takeIf { it in selected }
                ?: selected.firstOrNull()
        }

    fun setActive(expertId: String) {
        val canonical = ExpertIdMigration.canonical(expertId)
        // An id that is not currently selected is ignored without error, so the selection must be
        // saved before making an expert active.
        if (selectedIds().contains(canonical)) prefs.edit().putString(KEY_ACTIVE, canonical).apply()
    }
}
