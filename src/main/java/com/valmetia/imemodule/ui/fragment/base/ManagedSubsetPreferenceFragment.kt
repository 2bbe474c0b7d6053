/*
 * Builds a screen holding only the listed sections: each section becomes a category followed by
 * the provider's preference UIs, found by key and added in the listed order. A visibility
 * evaluator's callback pushes enabled states onto matching preferences through the lifecycle
 * scope. On stop, preferences are synced to device-encrypted storage on API 24 and up, and the
 * evaluator is torn down on destroy.
 */
package com.valmetia.imemodule.ui.fragment.base

import android.os.Build
import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceScreen
import com.valmetia.imemodule.prefs.AppPrefs
import com.valmetia.imemodule.prefs.ManagedPreferenceProvider
import com.valmetia.imemodule.prefs.ManagedPreferenceVisibilityEvaluator
import kotlinx.coroutines.launch

/**
 * Renders only a named subset of [ManagedPreferenceProvider] entries grouped by section title.
 */
abstract class ManagedSubsetPreferenceFragment(
    private val provider: ManagedPreferenceProvider,
    private val sections: List<Section>,
) : CsPreferenceFragment() {
    /**
     * Keys that have no preference on the current screen are ignored by the safe call.
     */
    private val evaluator = ManagedPreferenceVisibilityEvaluator(provider) { visibility ->
        lifecycleScope.launch {
            visibility.forEach { (key, enabled) ->
                findPreference<Preference>(key)?.isEnabled = enabled
            }
        }
    }

    /**
     * The title is a string resource id passed to setTitle, and the order of the keys is the order
     * of the rows.
     */
    data class Section(val title: Int, val keys: List<String>)

    final override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        evaluator.evaluateVisibility()
        val screen = preferenceManager.createPreferenceScreen(preferenceManager.context)
        /**
         * UIs with an empty key are dropped; if two UIs share a key, associateBy keeps the last
         * one.
         */
        val uiByKey = provider.getManagedPreferencesUi()
            .filter { it.key.isNotEmpty() }
            .associateBy { it.key }

        sections.forEach { section ->
            val category = PreferenceCategory(screen.context).apply {
                isIconSpaceReserved = false
                setTitle(section.title)
            }
            screen.addPreference(category)
            section.keys.forEach { key ->
                val ui = uiByKey[key] ?: error("Unknown managed preference key: $key")
                // Each row starts with its enabled state from the UI, before any evaluator update
                // arrives.
                screen.addPreference(ui.createUi(screen.context).apply { isEnabled = ui.isEnabled() })
            }
        }

        /**
         * The hook runs before the screen is set, so the subclass's changes are already there when
         * it is attached.
         */
        onSubsetPreferenceUiCreated(screen)
        setPreferenceScreen(screen)
    }

    override fun onStop() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Device-encrypted storage exists only from API 24, so older versions skip the sync.
            AppPrefs.getInstance().syncToDeviceEncryptedStorage()
        }
        super.onStop()
    }

    override fun onDestroy() {
        // Destroying the evaluator here means no further enabled-state updates are sent to this
        // fragment once it is destroyed.
        evaluator.destroy()
        super.onDestroy()
    }

    /** Hook for subclasses to customize the screen after its UI is created. No-op by default. */
    protected open fun onSubsetPreferenceUiCreated(screen: PreferenceScreen) = Unit
}
