package com.valmetia.imemodule.prefs

import com.valmetia.imemodule.view.preference.ManagedPreference

/**
 * Tracks which rows of [provider] are enabled. [evaluateVisibility] reports only the keys whose
 * state changed since the last call (all keys the first time); any change of one of the
 * provider's preferences evaluates again until [destroy].
 */
class ManagedPreferenceVisibilityEvaluator(
    private val provider: ManagedPreferenceProvider,
    private val onVisibilityChanged: (Map<String, Boolean>) -> Unit,
) {
    private val visibility = HashMap<String, Boolean>()

    private val onValueChanged = ManagedPreference.OnChangeListener<Any?> { _, _ ->
        evaluateVisibility()
    }

    init {
        provider.managedPreferences.values.forEach { it.registerOnChangeListener(onValueChanged) }
    }

    fun evaluateVisibility() {
        val changed = LinkedHashMap<String, Boolean>()
        provider.getManagedPreferencesUi().forEach { ui ->
            val enabled = ui.isEnabled()
            if (visibility.put(ui.key, enabled) != enabled) changed[ui.key] = enabled
        }
        if (changed.isNotEmpty()) onVisibilityChanged(changed)
    }

    fun destroy() {
        provider.managedPreferences.values.forEach { it.unregisterOnChangeListener(onValueChanged) }
    }
}
